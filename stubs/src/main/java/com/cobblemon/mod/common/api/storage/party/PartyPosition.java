// Stand-in for Cobblemon (party storage), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.storage.party;

/** A 0-based party slot. */
public record PartyPosition(int slot) {
    public int getSlot() {
        return slot;
    }
}
