/*
 * Snapshots a player's party into BattleFactoryRentalEntry records, the same type
 * ConfiguredPokemonFactory builds Pokemon from. Empty slots are skipped. Every entry gets role
 * "trainer" and no form. Held item, nature and tera type are stored as full namespaced ids, and
 * IVs and EVs are stored under long stat names that resolveStat accepts.
 */
package jp.fenvinia.cobblemonbattleplus.pokemon;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.PokemonStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.fenvinia.cobblemonbattleplus.battlefactory.data.BattleFactoryRentalEntry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerPartyCapture {

    private PlayerPartyCapture() {
    }

    /**
     * Walks every slot by index, so the result follows slot order with empty slots closed up. The
     * returned list is immutable.
     */
    public static List<BattleFactoryRentalEntry> capture(ServerPlayer player) {
        List<BattleFactoryRentalEntry> result = new ArrayList<>();
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon == null) {
                continue;
            }
            result.add(capturePokemon(pokemon));
        }
        return List.copyOf(result);
    }

    /**
     * Arguments are positional, so their order must match the record's components. Ability is
     * stored by name, and held item, nature and tera type are stored as "namespace:path" strings;
     * any of these becomes null when it is absent.
     */
    private static BattleFactoryRentalEntry capturePokemon(Pokemon pokemon) {
        return new BattleFactoryRentalEntry(
                pokemon.getSpecies().getResourceIdentifier(),
                pokemon.getLevel(),
                "trainer",
                null,
                pokemon.getAspects() == null ? Set.of() : Set.copyOf(pokemon.getAspects()),
                captureMoves(pokemon),
                pokemon.getAbility() == null ? null : pokemon.getAbility().getName(),
                pokemon.getHeldItem$common().isEmpty()
                        ? null
                        : BuiltInRegistries.ITEM.getKey(pokemon.getHeldItem$common().getItem()).toString(),
                pokemon.getNature() == null || pokemon.getNature().getName() == null
                        ? null
                        : pokemon.getNature().getName().toString(),
                captureStatSpread(pokemon.getIvs()),
                captureStatSpread(pokemon.getEvs()),
                pokemon.getTeraType() == null || pokemon.getTeraType().getId() == null
                        ? null
                        : pokemon.getTeraType().getId().toString()
        );
    }

    /**
     * Null move slots are skipped, so a Pokemon with fewer than four moves yields a shorter list.
     */
    private static List<String> captureMoves(Pokemon pokemon) {
        List<String> moves = new ArrayList<>();
        for (Move move : pokemon.getMoveSet().getMoves()) {
            if (move == null) {
                continue;
            }
            moves.add(move.getName());
        }
        return List.copyOf(moves);
    }

    /**
     * getOrDefault fills any stat the Pokemon lacks, so all six keys are always present.
     * Map.copyOf does not keep the LinkedHashMap's order, which formatIvSpread does not depend on
     * because it looks stats up by key.
     */
    private static Map<String, Integer> captureStatSpread(PokemonStats stats) {
        Map<String, Integer> spread = new LinkedHashMap<>();
        spread.put("hp", stats.getOrDefault(Stats.HP));
        spread.put("attack", stats.getOrDefault(Stats.ATTACK));
        spread.put("defence", stats.getOrDefault(Stats.DEFENCE));
        spread.put("special_attack", stats.getOrDefault(Stats.SPECIAL_ATTACK));
        spread.put("special_defence", stats.getOrDefault(Stats.SPECIAL_DEFENCE));
        spread.put("speed", stats.getOrDefault(Stats.SPEED));
        return Map.copyOf(spread);
    }
}
