// Stand-in for Cobblemon (Pokemon storage), not its API: what parties and PCs share.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;

public interface PokemonStore {
    /** Takes the Pokemon out of this store; false when it was not here. */
    boolean remove(Pokemon pokemon);
}
