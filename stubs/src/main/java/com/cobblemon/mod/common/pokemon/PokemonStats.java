// Stand-in for Cobblemon (Pokemon stat spreads), not its API: only what the mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import net.minecraft.nbt.CompoundTag;

import java.util.LinkedHashMap;
import java.util.Map;

/** A per-stat value map with a lower and upper bound (IVs 0..31, EVs 0..252). */
public abstract class PokemonStats {
    private final Map<Stat, Integer> values = new LinkedHashMap<>();

    protected abstract int getDefaultValue();

    protected abstract int getMaxValue();

    /**
     * Each value is clamped on its own and nothing limits the sum, unlike Cobblemon's EVs, which
     * cap the total across stats at 510.
     */
    public void set(Stat stat, int value) {
        values.put(stat, Math.max(0, Math.min(getMaxValue(), value)));
    }

    public int getOrDefault(Stat stat) {
        Integer value = values.get(stat);
        return value == null ? getDefaultValue() : value;
    }

    public CompoundTag saveToNBT(CompoundTag tag) {
        for (Map.Entry<Stat, Integer> entry : values.entrySet()) {
            tag.putInt(entry.getKey().getIdentifier(), entry.getValue());
        }
        return tag;
    }

    public void loadFromNBT(CompoundTag tag) {
        values.clear();
        for (Stats stat : Stats.Companion.getPERMANENT()) {
            if (tag.contains(stat.getIdentifier())) {
                set(stat, tag.getInt(stat.getIdentifier()));
            }
        }
    }

    protected void copyInto(PokemonStats other) {
        other.values.clear();
        other.values.putAll(values);
    }
}
