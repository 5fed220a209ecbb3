// Stand-in for Cobblemon (experience events), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.events.pokemon;

import com.cobblemon.mod.common.api.events.Cancelable;
import com.cobblemon.mod.common.pokemon.Pokemon;

/** Posted before a Pokemon gains experience; a cancel stops the gain. */
public class ExperienceGainedPreEvent extends Cancelable {
    private final Pokemon pokemon;
    private final int experience;

    public ExperienceGainedPreEvent(Pokemon pokemon, int experience) {
        this.pokemon = pokemon;
        this.experience = experience;
    }

    public Pokemon getPokemon() {
        return pokemon;
    }

    public int getExperience() {
        return experience;
    }
}
