// Stand-in for Cobblemon (elemental types), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.types;

import com.cobblemon.mod.common.util.CobblemonTables;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ElementalTypes {
    private static Map<String, ElementalType> types;

    private ElementalTypes() {
    }

    // Loaded from cobblemon/types.json on first use
    private static synchronized Map<String, ElementalType> types() {
        if (types == null) {
            Map<String, ElementalType> loaded = new LinkedHashMap<>();
            for (JsonObject row : CobblemonTables.read("types.json")) {
                String name = row.get("name").getAsString();
                loaded.put(name, new ElementalType(name, row.get("displayName").getAsString()));
            }
            types = loaded;
        }
        return types;
    }

    /** "fire" or "cobblemon:fire"; null when unknown. */
    public static ElementalType get(String name) {
        return types().get(CobblemonTables.key(name));
    }
}
