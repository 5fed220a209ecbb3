// Stand-in for Minecraft (text formatting), not its API: only what the mod calls.
package net.minecraft;

/** Colours, then decorations, as withStyle accepts them. */
public enum ChatFormatting {
    /**
     * A subset; Minecraft defines more formats, so ordinals differ.
     */
    GOLD,
    GRAY,
    DARK_GRAY,
    GREEN,
    AQUA,
    RED,
    LIGHT_PURPLE,
    YELLOW,
    BOLD
}
