// Stand-in for Cobblemon (party sync packets), not its API: only what the mod calls.
package com.cobblemon.mod.common.net.messages.client.storage.party;

import com.cobblemon.mod.common.api.net.NetworkPacket;

import java.util.UUID;

/** Tells the client a party store exists: whose it is and how many slots it has. */
public class InitializePartyPacket extends NetworkPacket {
    private final boolean isThisPlayerParty;
    private final UUID uuid;
    private final int slots;

    public InitializePartyPacket(boolean isThisPlayerParty, UUID uuid, int slots) {
        this.isThisPlayerParty = isThisPlayerParty;
        this.uuid = uuid;
        this.slots = slots;
    }

    @Override
    public String toString() {
        return "InitializePartyPacket[" + uuid + ", slots=" + slots + ", own=" + isThisPlayerParty + "]";
    }
}
