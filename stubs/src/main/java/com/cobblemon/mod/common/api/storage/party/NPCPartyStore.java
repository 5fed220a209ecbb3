// Stand-in for Cobblemon (party storage), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

/** An NPC's party: the usual 6 slots. */
public class NPCPartyStore extends PartyStore {
    /**
     * The NPC is ignored here; Cobblemon's NPCPartyStore keeps it as owner.
     */
    public NPCPartyStore(NPCEntity npc) {
    }
}
