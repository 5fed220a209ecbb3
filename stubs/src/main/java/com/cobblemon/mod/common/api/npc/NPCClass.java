// Stand-in for Cobblemon (NPC classes), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.npc;

import net.minecraft.resources.ResourceLocation;

/** A kind of NPC, known by its identifier (e.g. cobblemon:standard). */
public class NPCClass {
    private final ResourceLocation resourceIdentifier;

    public NPCClass(ResourceLocation resourceIdentifier) {
        this.resourceIdentifier = resourceIdentifier;
    }

    public ResourceLocation getResourceIdentifier() {
        return this.resourceIdentifier;
    }

    @Override
    public String toString() {
        return "NPCClass[" + this.resourceIdentifier + "]";
    }
}
