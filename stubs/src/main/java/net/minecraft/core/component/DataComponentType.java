// Stand-in for Minecraft (data component types), not its API: only what the mod calls.
package net.minecraft.core.component;

/** Typed key into an item stack's component map; identity is the key. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
