// Stand-in for Minecraft (access to the registries, passed along with NBT saves), not its API.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** The server's view of its registries; this host has only the built-in ones. */
public final class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private RegistryAccess() {
    }

    public <T> Optional<Registry<T>> registry(ResourceKey<? extends Registry<T>> key) {
        return Optional.ofNullable(BuiltInRegistries.byKey(key));
    }
}
