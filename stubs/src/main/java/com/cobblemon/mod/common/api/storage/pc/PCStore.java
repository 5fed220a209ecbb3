// Stand-in for Cobblemon (PC storage), not its API: what the PC commands use.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.pokemon.Pokemon;

/** A player's PC: boxes of 30 slots, 0-based here (the commands show them 1-based). */
public class PCStore implements PokemonStore {
    /**
     * Fixed here; in Cobblemon the number of boxes comes from its config.
     */
    public static final int BOX_COUNT = 8;
    public static final int BOX_SIZE = 30;

    private final Pokemon[][] boxes = new Pokemon[BOX_COUNT][BOX_SIZE];

    public int getBoxCount() {
        return BOX_COUNT;
    }

    public Pokemon get(int box, int slot) {
        return inRange(box, slot) ? boxes[box][slot] : null;
    }

    public int count(int box) {
        int count = 0;
        for (Pokemon pokemon : boxes[box]) {
            if (pokemon != null) {
                count++;
            }
        }
        return count;
    }

    /** Into the first free slot of the box; false when it is full. */
    public boolean add(int box, Pokemon pokemon) {
        for (int slot = 0; slot < BOX_SIZE; slot++) {
            if (boxes[box][slot] == null) {
                if (pokemon.getStoreCoordinates() != null) {
                    pokemon.getStoreCoordinates().store().remove(pokemon);
                }
                boxes[box][slot] = pokemon;
                pokemon.setStoreCoordinates(new StoreCoordinates(this, box, slot));
                return true;
            }
        }
        return false;
    }

    /** Into the first box with room; false when the PC is full. */
    public boolean add(Pokemon pokemon) {
        for (int box = 0; box < BOX_COUNT; box++) {
            if (add(box, pokemon)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean remove(Pokemon pokemon) {
        for (Pokemon[] box : boxes) {
            for (int slot = 0; slot < BOX_SIZE; slot++) {
                if (box[slot] == pokemon) {
                    box[slot] = null;
                    pokemon.setStoreCoordinates(null);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inRange(int box, int slot) {
        return box >= 0 && box < BOX_COUNT && slot >= 0 && slot < BOX_SIZE;
    }
}
