// Stand-in for RCT API (models), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.models;

import com.cobblemon.mod.common.pokemon.Pokemon;

import net.minecraft.core.RegistryAccess;

/**
 * One team member of a trainer model: a snapshot of the Pokémon the mod built (species, level,
 * nature, ability, moves, item, IVs/EVs, tera type, aspects...). Each battle gets a fresh copy.
 */
public class PokemonModel {
    private final Pokemon template;

    public PokemonModel(Pokemon pokemon) {
        // Snapshot now, so later changes to the mod's instance do not leak into battles.
        this.template = pokemon.clone(true, RegistryAccess.BUILTIN);
    }

    /** A new Pokémon (fresh UUID, full health) built from the model for one battle. */
    public Pokemon createPokemon(RegistryAccess registryAccess) {
        Pokemon pokemon = this.template.clone(false, registryAccess);
        pokemon.heal();
        return pokemon;
    }

    @Override
    public String toString() {
        return "PokemonModel[" + this.template + "]";
    }
}
