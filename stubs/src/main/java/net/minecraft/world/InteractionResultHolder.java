// Stand-in for Minecraft (interaction result with a value), not its API: only what the mod calls.
package net.minecraft.world;

/** An {@link InteractionResult} paired with the object it concerns (the used item stack). */
public final class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public static <T> InteractionResultHolder<T> success(T object) {
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, object);
    }

    public static <T> InteractionResultHolder<T> pass(T object) {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }

    public InteractionResult getResult() {
        return this.result;
    }

    public T getObject() {
        return this.object;
    }

    @Override
    public String toString() {
        return this.result + "(" + this.object + ")";
    }
}
