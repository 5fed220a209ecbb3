// Stand-in for Cobblemon (client NPC delegate), not its API: only what the mod calls.
package com.cobblemon.mod.common.client.entity;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import net.minecraft.network.syncher.EntityDataAccessor;

public class NPCClientDelegate {
    public NPCEntity npcEntity;

    public void initialize(NPCEntity entity) {
        this.npcEntity = entity;
    }

    public void tick(NPCEntity entity) {
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
    }
}
