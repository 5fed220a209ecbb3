// Stand-in for Cobblemon (abilities), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.util.CobblemonTables;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Abilities {
    private static Map<String, AbilityTemplate> abilities;

    private Abilities() {
    }

    // Loaded from cobblemon/abilities.json on first use
    private static synchronized Map<String, AbilityTemplate> abilities() {
        if (abilities == null) {
            Map<String, AbilityTemplate> loaded = new LinkedHashMap<>();
            for (JsonObject row : CobblemonTables.read("abilities.json")) {
                String name = row.get("name").getAsString();
                loaded.put(name, new AbilityTemplate(name, row.get("displayName").getAsString()));
            }
            abilities = loaded;
        }
        return abilities;
    }

    /** "intimidate" or "cobblemon:intimidate"; null when unknown. */
    public static AbilityTemplate get(String name) {
        return abilities().get(CobblemonTables.key(name));
    }
}
