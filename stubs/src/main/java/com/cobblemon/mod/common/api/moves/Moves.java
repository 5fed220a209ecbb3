// Stand-in for Cobblemon (moves), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.util.CobblemonTables;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Moves {
    private static Map<String, MoveTemplate> moves;

    private Moves() {
    }

    // Loaded from cobblemon/moves.json on first use
    private static synchronized Map<String, MoveTemplate> moves() {
        if (moves == null) {
            Map<String, MoveTemplate> loaded = new LinkedHashMap<>();
            for (JsonObject row : CobblemonTables.read("moves.json")) {
                String name = row.get("name").getAsString();
                loaded.put(name, new MoveTemplate(
                        name,
                        row.get("displayName").getAsString(),
                        row.get("pp").getAsInt()));
            }
            moves = loaded;
        }
        return moves;
    }

    /** "closecombat", "Close Combat" or "cobblemon:closecombat"; null when unknown. */
    public static MoveTemplate getByName(String name) {
        return moves().get(CobblemonTables.key(name));
    }
}
