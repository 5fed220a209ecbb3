// Stand-in for Minecraft (the six block faces), not its API: only what the mod's block-click handler receives.
package net.minecraft.core;

public enum Direction {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
