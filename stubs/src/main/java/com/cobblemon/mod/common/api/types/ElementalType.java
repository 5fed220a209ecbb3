// Stand-in for Cobblemon (elemental types), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.types;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class ElementalType {
    private final String name;
    private final String displayName;

    public ElementalType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public MutableComponent getDisplayName() {
        return Component.literal(displayName);
    }

    @Override
    public String toString() {
        return name;
    }
}
