// Stand-in for Minecraft (registries available while commands are built), not its API: only what the mod's
// command registration receives.
package net.minecraft.commands;

/**
 * Empty here; Minecraft's offers registry lookups.
 */
public class CommandBuildContext {
}
