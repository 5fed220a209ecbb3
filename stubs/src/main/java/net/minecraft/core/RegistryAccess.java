// Stand-in for Minecraft (access to the registries, passed along with NBT saves), not its API.
package net.minecraft.core;

/** The server's view of its registries; this host has only the built-in ones. */
public final class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private RegistryAccess() {
    }
}
