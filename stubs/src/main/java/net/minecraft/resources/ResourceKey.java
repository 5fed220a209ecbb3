// Stand-in for Minecraft (typed registry keys), not its API: only what the mod calls.
package net.minecraft.resources;

import java.util.Objects;

import net.minecraft.core.Registry;

/** The id of a value inside a named registry, e.g. minecraft:dimension / minecraft:overworld. */
public final class ResourceKey<T> {
    /** The registry of registries that registry keys themselves live in. */
    private static final ResourceLocation ROOT_REGISTRY = ResourceLocation.withDefaultNamespace("root");

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation location) {
        // A new object each call; Minecraft interns keys, so equal keys are one object.
        return new ResourceKey<>(registryKey.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ROOT_REGISTRY, location);
    }

    public ResourceLocation location() {
        return location;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceKey<?> key
            && registryName.equals(key.registryName) && location.equals(key.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registryName, location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
