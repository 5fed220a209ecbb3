// Stand-in for Minecraft (pack file lookup), not its API: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** The file <top>/<namespace>/<path>, if some pack has it. */
    Optional<Resource> getResource(ResourceLocation location);

    /**
     * Every file under <top>/<namespace>/<path>/ (any depth), keyed by namespace and the path
     * below the namespace folder, e.g. ns:trainer_npc/presets/a.json, kept when the filter accepts the id.
     */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
