// Stand-in for Cobblemon (player party storage), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.storage.party;

import java.util.UUID;

/** A player's party of 6 slots. */
public class PlayerPartyStore extends PartyStore {
    /**
     * The UUID is ignored here; Cobblemon keeps it as the party's owner.
     */
    public PlayerPartyStore(UUID playerUuid) {
        super(DEFAULT_SIZE);
    }
}
