// Stand-in for Cobblemon (species registry), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.util.CobblemonTables;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class PokemonSpecies {
    private static Map<String, Species> species;

    private PokemonSpecies() {
    }

    // Loaded from cobblemon/species.json on first use; names in it must exist in the other tables
    private static synchronized Map<String, Species> species() {
        if (species == null) {
            Map<String, Species> loaded = new LinkedHashMap<>();
            for (JsonObject row : CobblemonTables.read("species.json")) {
                String name = row.get("name").getAsString();
                List<ElementalType> types = new ArrayList<>();
                for (JsonElement type : row.getAsJsonArray("types")) {
                    types.add(require(ElementalTypes.get(type.getAsString()), name, type));
                }
                Map<Stat, Integer> baseStats = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : row.getAsJsonObject("baseStats").entrySet()) {
                    baseStats.put(require(Stats.Companion.getStat(entry.getKey()), name, entry.getKey()), entry.getValue().getAsInt());
                }
                List<AbilityTemplate> abilities = new ArrayList<>();
                for (JsonElement ability : row.getAsJsonArray("abilities")) {
                    abilities.add(require(Abilities.get(ability.getAsString()), name, ability));
                }
                List<MoveTemplate> moves = new ArrayList<>();
                for (JsonElement move : row.getAsJsonArray("moves")) {
                    moves.add(require(Moves.getByName(move.getAsString()), name, move));
                }
                loaded.put(name, new Species(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                        row.get("displayName").getAsString(), types, baseStats, abilities, moves));
            }
            species = loaded;
        }
        return species;
    }

    private static <T> T require(T value, String species, Object name) {
        if (value == null) {
            throw new IllegalStateException("Species table entry " + species + " names unknown " + name);
        }
        return value;
    }

    /** Species live under the cobblemon namespace: cobblemon:pikachu. Null when unknown. */
    public static Species getByIdentifier(ResourceLocation identifier) {
        // This stub gives null for every id outside the cobblemon namespace, whereas Cobblemon
        // keys species by full identifier, so species from other namespaces can be found there.
        return identifier.getNamespace().equals("cobblemon") ? species().get(identifier.getPath()) : null;
    }

    /** "pikachu", "Pikachu" or "cobblemon:pikachu"; null when unknown. */
    public static Species getByName(String name) {
        return species().get(CobblemonTables.key(name));
    }
}
