// Stand-in for Minecraft (interaction results), not its API: only what the mod and the host call.
package net.minecraft.world;

/** Outcome of using an item or interacting with an entity; anything but PASS ends the handling. */
public enum InteractionResult {
    SUCCESS,
    PASS,
    FAIL
}
