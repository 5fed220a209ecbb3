// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

/** One side's participant: an id (the player's or NPC's UUID) and the Pokémon it battles with. */
public abstract class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;

    protected BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = List.copyOf(pokemonList);
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public List<BattlePokemon> getPokemonList() {
        return this.pokemonList;
    }
}
