// Stand-in for Cobblemon (party storage), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

/** An NPC's party: the usual 6 slots, owned by the NPC (the store id is the NPC's UUID). */
public class NPCPartyStore extends PartyStore {
    private final NPCEntity npc;

    public NPCPartyStore(NPCEntity npc) {
        super(npc.getUUID());
        this.npc = npc;
    }

    public NPCEntity getNpc() {
        return this.npc;
    }
}
