// Stand-in for Cobblemon (client NPC delegate), not its API: only what the mod calls.
package com.cobblemon.mod.common.client.entity;

import com.cobblemon.mod.common.entity.npc.NPCEntity;
import net.minecraft.network.syncher.EntityDataAccessor;

/**
 * The client-side companion of an NPC entity (model and texture state). This host runs no client,
 * so the delegate only tracks the entity it belongs to.
 */
public class NPCClientDelegate {
    public NPCEntity npcEntity;

    public void initialize(NPCEntity entity) {
        this.npcEntity = entity;
    }

    public void tick(NPCEntity entity) {
        this.npcEntity = entity;
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
    }
}
