// Stand-in for Cobblemon (natures), not its API: only what the mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import net.minecraft.resources.ResourceLocation;

public class Nature {
    private final ResourceLocation name;
    private final String displayName;
    private final Stat increasedStat;
    private final Stat decreasedStat;

    public Nature(ResourceLocation name, String displayName, Stat increasedStat, Stat decreasedStat) {
        this.name = name;
        this.displayName = displayName;
        this.increasedStat = increasedStat;
        this.decreasedStat = decreasedStat;
    }

    /** For example cobblemon:adamant. */
    public ResourceLocation getName() {
        return name;
    }

    /** Readable name ("Adamant"); the mod passes it to Component.translatable, which shows it as is. */
    public String getDisplayName() {
        return displayName;
    }

    /** Null for a neutral nature. */
    public Stat getIncreasedStat() {
        return increasedStat;
    }

    /** Null for a neutral nature. */
    public Stat getDecreasedStat() {
        return decreasedStat;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
