// Stand-in for Cobblemon (tera types), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.types.tera;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.util.CobblemonTables;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class TeraTypes {
    private static Map<String, TeraType> types;

    private TeraTypes() {
    }

    // Loaded from cobblemon/tera_types.json (the 18 elemental types plus stellar) on first use
    private static synchronized Map<String, TeraType> types() {
        if (types == null) {
            Map<String, TeraType> loaded = new LinkedHashMap<>();
            for (JsonObject row : CobblemonTables.read("tera_types.json")) {
                String name = row.get("name").getAsString();
                loaded.put(name, new TeraType(ResourceLocation.fromNamespaceAndPath("cobblemon", name), row.get("displayName").getAsString()));
            }
            types = loaded;
        }
        return types;
    }

    /** "fire", "stellar" or "cobblemon:fire"; null when unknown. */
    public static TeraType get(String name) {
        return types().get(CobblemonTables.key(name));
    }

    /** The tera type matching an elemental type, the default for a Pokemon of that type. */
    public static TeraType forElementalType(ElementalType type) {
        return get(type.getName());
    }
}
