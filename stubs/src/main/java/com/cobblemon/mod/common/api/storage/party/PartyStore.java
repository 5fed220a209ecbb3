// Stand-in for Cobblemon (party storage), not its API: only what the mod and the host call.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.StoreCoordinates;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;

/** A fixed number of slots (6 for a player), each empty (null) or holding one Pokemon. */
public class PartyStore implements PokemonStore, Iterable<Pokemon> {
    public static final int DEFAULT_SIZE = 6;

    private final Pokemon[] slots;

    public PartyStore() {
        this(DEFAULT_SIZE);
    }

    public PartyStore(int size) {
        this.slots = new Pokemon[size];
    }

    public int size() {
        return slots.length;
    }

    public Pokemon get(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    /** Puts the Pokemon in the slot (null empties it). A Pokemon that sits in another store is taken out of it first. */
    public void set(int slot, Pokemon pokemon) {
        // No change is sent to observing clients here, unlike Cobblemon, whose stores notify
        // observers.
        if (slot < 0 || slot >= slots.length) {
            throw new IndexOutOfBoundsException("Party slot " + slot + " outside 0.." + (slots.length - 1));
        }
        if (pokemon != null && pokemon.getStoreCoordinates() != null) {
            pokemon.getStoreCoordinates().store().remove(pokemon);
        }
        Pokemon previous = slots[slot];
        if (previous != null && previous != pokemon) {
            previous.setStoreCoordinates(null);
        }
        slots[slot] = pokemon;
        if (pokemon != null) {
            pokemon.setStoreCoordinates(new StoreCoordinates(this, -1, slot));
        }
    }

    public void set(PartyPosition position, Pokemon pokemon) {
        set(position.getSlot(), pokemon);
    }

    /** Into the first empty slot; false when the party is full. */
    public boolean add(Pokemon pokemon) {
        PartyPosition position = getFirstAvailablePosition();
        if (position == null) {
            return false;
        }
        set(position, pokemon);
        return true;
    }

    public PartyPosition getFirstAvailablePosition() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) {
                return new PartyPosition(slot);
            }
        }
        return null;
    }

    @Override
    public boolean remove(Pokemon pokemon) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == pokemon) {
                slots[slot] = null;
                pokemon.setStoreCoordinates(null);
                return true;
            }
        }
        return false;
    }

    /** Empties every slot. */
    public void clearParty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                slots[slot].setStoreCoordinates(null);
                slots[slot] = null;
            }
        }
    }

    /** Full HP, no status and full PP for every member. */
    public void heal() {
        for (Pokemon pokemon : this) {
            pokemon.heal();
        }
    }

    /** Links every member to this store (loadFromNBT leaves them unlinked until this runs). */
    public void initialize() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                slots[slot].setStoreCoordinates(new StoreCoordinates(this, -1, slot));
            }
        }
    }

    /** The members in slot order, without gaps. */
    @Override
    public Iterator<Pokemon> iterator() {
        List<Pokemon> members = new ArrayList<>();
        for (Pokemon pokemon : slots) {
            if (pokemon != null) {
                members.add(pokemon);
            }
        }
        return members.iterator();
    }

    /** Writes "Slots" and one "Slot<i>" compound per occupied slot. */
    public CompoundTag saveToNBT(CompoundTag tag, RegistryAccess registryAccess) {
        tag.putInt("Slots", slots.length);
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                tag.put("Slot" + slot, slots[slot].saveToNBT(registryAccess, new CompoundTag()));
            }
        }
        return tag;
    }

    /** Replaces the contents with what saveToNBT wrote; call initialize afterwards. */
    public PartyStore loadFromNBT(CompoundTag tag, RegistryAccess registryAccess) {
        clearParty();
        for (int slot = 0; slot < slots.length; slot++) {
            if (tag.contains("Slot" + slot)) {
                slots[slot] = Pokemon.loadFromNBT(registryAccess, tag.getCompound("Slot" + slot));
            }
        }
        return this;
    }
}
