// Stand-in for Minecraft (block faces), not its API: only what the mod's block-click handler receives.
package net.minecraft.core;

/** Only the top face is ever clicked on this host. */
public enum Direction {
    UP
}
