// Stand-in for Minecraft (which hand a player uses), not its API: only what the mod calls.
package net.minecraft.world;

public enum InteractionHand {
    /**
     * The game also has OFF_HAND; this stub has none.
     */
    MAIN_HAND
}
