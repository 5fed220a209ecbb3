// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

/** One side's participant: an id (the player's or NPC's UUID) and the Pokémon it battles with. */
public abstract class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;
    private PokemonBattle battle;

    protected BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = List.copyOf(pokemonList);
        for (BattlePokemon pokemon : this.pokemonList) {
            pokemon.setActor(this);
        }
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public List<BattlePokemon> getPokemonList() {
        return this.pokemonList;
    }

    public PokemonBattle getBattle() {
        return this.battle;
    }

    /** Set once by the battle that this actor joins. */
    public void setBattle(PokemonBattle battle) {
        this.battle = battle;
    }
}
