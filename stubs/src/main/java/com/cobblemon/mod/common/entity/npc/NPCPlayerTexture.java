// Stand-in for Cobblemon (NPC entities), not its API: only what the mod calls.
package com.cobblemon.mod.common.entity.npc;

import java.util.Arrays;

/** A player-style skin carried by an NPC: the PNG bytes (or a placeholder) and the model type. */
public class NPCPlayerTexture {
    private final byte[] texture;
    private final NPCPlayerModelType model;

    public NPCPlayerTexture(byte[] texture, NPCPlayerModelType model) {
        this.texture = texture.clone();
        this.model = model;
    }

    public byte[] getTexture() {
        return this.texture.clone();
    }

    public NPCPlayerModelType getModel() {
        return this.model;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NPCPlayerTexture that && this.model == that.model && Arrays.equals(this.texture, that.texture);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(this.texture) + this.model.hashCode();
    }

    @Override
    public String toString() {
        return "NPCPlayerTexture[" + this.texture.length + " bytes, " + this.model + "]";
    }
}
