// Stand-in for Minecraft (a synced entity data slot), not its API: only what the mod calls.
package net.minecraft.network.syncher;

/** Slot id (unique along an entity's class chain) and how its values are copied. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof EntityDataAccessor<?> accessor && id == accessor.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
