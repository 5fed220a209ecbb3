// Stand-in for Cobblemon (natures), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.util.CobblemonTables;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.resources.ResourceLocation;

public final class Natures {
    private static Map<String, Nature> natures;

    private Natures() {
    }

    // Loaded from cobblemon/natures.json on first use
    private static synchronized Map<String, Nature> natures() {
        if (natures == null) {
            Map<String, Nature> loaded = new LinkedHashMap<>();
            for (JsonObject row : CobblemonTables.read("natures.json")) {
                String name = row.get("name").getAsString();
                loaded.put(name, new Nature(
                        ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                        row.get("displayName").getAsString()));
            }
            natures = loaded;
        }
        return natures;
    }

    /** "adamant" or "cobblemon:adamant"; null when unknown. */
    public static Nature getNature(String name) {
        return natures().get(CobblemonTables.key(name));
    }

    /** Only the cobblemon namespace holds natures; other ids give null. */
    public static Nature getNature(ResourceLocation id) {
        return id.getNamespace().equals("cobblemon") ? natures().get(id.getPath()) : null;
    }

    public static Nature getRandomNature() {
        List<Nature> all = new ArrayList<>(natures().values());
        return all.get(ThreadLocalRandom.current().nextInt(all.size()));
    }
}
