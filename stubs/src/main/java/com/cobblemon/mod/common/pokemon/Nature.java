// Stand-in for Cobblemon (natures), not its API: only what the mod calls.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.resources.ResourceLocation;

public class Nature {
    private final ResourceLocation name;
    private final String displayName;

    public Nature(ResourceLocation name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /** For example cobblemon:adamant. */
    public ResourceLocation getName() {
        return name;
    }

    /** Readable name ("Adamant"); the mod passes it to Component.translatable, which shows it as is. */
    public String getDisplayName() {
        // Cobblemon's natures hold a lang key here.
        return displayName;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
