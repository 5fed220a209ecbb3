// Stand-in for Cobblemon (individual values), not its API: only what the mod calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;

import java.util.concurrent.ThreadLocalRandom;

public class IVs extends PokemonStats {
    public static final int MAX_VALUE = 31;

    /** A wild-style spread: every permanent stat rolled in 0..31. */
    public static IVs createRandomIVs() {
        IVs ivs = new IVs();
        for (Stats stat : Stats.Companion.getPERMANENT()) {
            ivs.set(stat, ThreadLocalRandom.current().nextInt(MAX_VALUE + 1));
        }
        return ivs;
    }

    @Override
    protected int getDefaultValue() {
        return 0;
    }

    @Override
    protected int getMaxValue() {
        return MAX_VALUE;
    }

    public IVs copy() {
        IVs copy = new IVs();
        copyInto(copy);
        return copy;
    }
}
