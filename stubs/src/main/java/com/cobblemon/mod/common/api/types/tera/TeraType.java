// Stand-in for Cobblemon (tera types), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.types.tera;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class TeraType {
    private final ResourceLocation id;
    private final String displayName;

    public TeraType(ResourceLocation id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /** For example cobblemon:fire or cobblemon:stellar. */
    public ResourceLocation getId() {
        return id;
    }

    public MutableComponent getDisplayName() {
        return Component.literal(displayName);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
