// Stand-in for Cobblemon (Pokemon storage), not its API: where a stored Pokemon sits.
package com.cobblemon.mod.common.api.storage;

/** box is -1 for a party; slot is 0-based. */
public record StoreCoordinates(PokemonStore store, int box, int slot) {
}
