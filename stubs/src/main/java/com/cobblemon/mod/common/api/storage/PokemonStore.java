// Stand-in for Cobblemon (Pokemon storage), not its API: what parties and PCs share.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

public interface PokemonStore {
    /** The owner's UUID (player or NPC). */
    UUID getUuid();

    /** Takes the Pokemon out of this store; false when it was not here. */
    boolean remove(Pokemon pokemon);
}
