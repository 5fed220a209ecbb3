/*
 * Turns a BattleFactoryRentalEntry into Cobblemon objects: a preview item stack for the species
 * under the entry's display label, a PokemonProperties built from the entry's fields, or a Pokemon
 * created from those properties for a player. Species ids are resolved through PokemonSpecies, and
 * unknown ids throw. IV and EV maps keyed by stat name are applied through a set(Stat, int) method
 * found by reflection. Each key is resolved first through Stats.Companion.getStat and then through
 * named constants on Stats.
 */
package jp.fenvinia.testmod.battlefactory.pokemon;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.item.PokemonItem;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import jp.fenvinia.testmod.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_9334;

public final class BattleFactoryPokemonFactory {
    private BattleFactoryPokemonFactory() {
    }

    public static class_1799 createPreviewStack(BattleFactoryRentalEntry entry) {
        // An unknown species throws IllegalArgumentException before any stack is built;
        // entry.displayLabel() is then stored as the stack's field_49631 component.
        Species species = requireSpecies(entry.species());
        class_1799 stack = PokemonItem.from(species, Set.of(), 1, null);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(entry.displayLabel()));
        return stack;
    }

    public static Pokemon createPokemon(BattleFactoryRentalEntry entry, class_3222 player) {
        // Goes through createProperties, so the same species check and optional-field rules apply
        // here.
        return createProperties(entry).create(player);
    }

    public static PokemonProperties createProperties(BattleFactoryRentalEntry entry) {
        Species species = requireSpecies(entry.species());

        PokemonProperties properties = new PokemonProperties();
        class_2960 speciesId = species.getResourceIdentifier();
        // Ids in the cobblemon namespace are written by path only and others in full, so
        // cobblemon:pikachu becomes pikachu while mymod:foo stays mymod:foo.
        String propertiesSpeciesId = speciesId.method_12836().equals("cobblemon")
                ? speciesId.method_12832()
                : speciesId.toString();
        properties.setSpecies(propertiesSpeciesId);
        properties.setLevel(entry.level());
        // An empty move list leaves moves unset rather than passing an empty list.
        if (!entry.moves().isEmpty()) {
            properties.setMoves(entry.moves());
        }

        // Null and blank strings are treated alike for ability, item, nature and tera type: the
        // property is simply left unset.
        if (entry.ability() != null && !entry.ability().isBlank()) {
            properties.setAbility(entry.ability());
        }
        if (entry.item() != null && !entry.item().isBlank()) {
            properties.setHeldItem(entry.item());
        }
        if (entry.nature() != null && !entry.nature().isBlank()) {
            properties.setNature(entry.nature());
        }
        if (entry.teraType() != null && !entry.teraType().isBlank()) {
            properties.setTeraType(entry.teraType());
        }
        // Empty maps likewise leave IVs or EVs unset; a non-empty map sets only the listed stats
        // on a fresh holder.
        if (!entry.ivs().isEmpty()) {
            properties.setIvs(createIvs(entry.ivs()));
        }
        if (!entry.evs().isEmpty()) {
            properties.setEvs(createEvs(entry.evs()));
        }

        return properties;
    }

    private static IVs createIvs(Map<String, Integer> values) {
        IVs ivs = new IVs();
        applyStats(values, ivs);
        return ivs;
    }

    private static EVs createEvs(Map<String, Integer> values) {
        EVs evs = new EVs();
        applyStats(values, evs);
        return evs;
    }

    private static void applyStats(Map<String, Integer> values, Object holder) {
        try {
            // The setter is looked up once on the holder's runtime class and reused for every
            // entry. Any reflective failure, including an exception thrown inside set, surfaces as
            // IllegalStateException, while an unknown key's IllegalArgumentException from
            // resolveStat passes through unwrapped.
            Method setMethod = holder.getClass().getMethod("set", Stat.class, int.class);
            for (Map.Entry<String, Integer> entry : values.entrySet()) {
                Stat stat = resolveStat(entry.getKey());
                setMethod.invoke(holder, stat, entry.getValue());
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to apply Battle Factory stat values", exception);
        }
    }

    private static Stat resolveStat(String statName) {
        // Keys are trimmed and lower-cased, so " ATK " and "atk" resolve the same way.
        String normalized = statName == null ? "" : statName.trim().toLowerCase();

        try {
            // The companion lookup is tried first; a missing method, a failed call or a non-Stat
            // result all fall through to the constant lookup below.
            Method getStatMethod = Stats.Companion.getClass().getMethod("getStat", String.class);
            Object stat = getStatMethod.invoke(Stats.Companion, normalized);
            if (stat instanceof Stat resolved) {
                return resolved;
            }
        } catch (ReflectiveOperationException ignored) {
        }

        // Fall back to the Stats constants, mapping common short keys to their names.
        String fieldName = switch (normalized) {
            case "hp" -> "HP";
            case "atk", "attack" -> "ATTACK";
            // Both spellings map to the DEFENCE constant, so "def" and "defense" reach the same
            // field.
            case "def", "defense" -> "DEFENCE";
            case "spa", "spatk", "special_attack" -> "SPECIAL_ATTACK";
            case "spd", "spdef", "special_defense" -> "SPECIAL_DEFENCE";
            case "spe", "speed" -> "SPEED";
            // Unlisted keys are upper-cased as they stand, so "evasion" looks for a field named
            // EVASION.
            default -> normalized.toUpperCase();
        };

        try {
            // A missing field throws IllegalArgumentException carrying the reflective cause, while
            // a field whose value is not a Stat reaches the plain throw below.
            Field field = Stats.class.getDeclaredField(fieldName);
            Object stat = field.get(null);
            if (stat instanceof Stat resolved) {
                return resolved;
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Unknown Battle Factory stat key: " + statName, exception);
        }

        throw new IllegalArgumentException("Unknown Battle Factory stat key: " + statName);
    }

    /**
     * Shared by the preview and properties paths, so both fail the same way for an id that
     * PokemonSpecies does not know.
     */
    private static Species requireSpecies(class_2960 speciesId) {
        Species species = PokemonSpecies.getByIdentifier(speciesId);
        if (species == null) {
            throw new IllegalArgumentException("Unknown Battle Factory species: " + speciesId);
        }

        return species;
    }
}
