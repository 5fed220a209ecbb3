// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A Pokémon in a battle: the original (e.g. the party member) and the effected one that battles
 * (a battle copy). The post-battle entity operations run on its entity when the battle ends.
 */
public class BattlePokemon {
    private final Pokemon originalPokemon;
    private final Pokemon effectedPokemon;
    private final List<Function1<PokemonEntity, Unit>> postBattleEntityOperations = new ArrayList<>();

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
    }

    public Pokemon getOriginalPokemon() {
        return this.originalPokemon;
    }

    public Pokemon getEffectedPokemon() {
        return this.effectedPokemon;
    }

    /** The entity the battling Pokémon is sent out as, or null when it is not out. */
    public PokemonEntity getEntity() {
        return this.effectedPokemon.getEntity();
    }

    public List<Function1<PokemonEntity, Unit>> getPostBattleEntityOperations() {
        return this.postBattleEntityOperations;
    }
}
