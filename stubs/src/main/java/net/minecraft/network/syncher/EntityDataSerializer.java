// Stand-in for Minecraft (synced data value types), not its API: only what the mod calls.
package net.minecraft.network.syncher;

/** How a synced value is copied out (immutable values return themselves). */
@FunctionalInterface
public interface EntityDataSerializer<T> {
    T copy(T value);
}
