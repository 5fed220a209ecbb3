// Stand-in for Cobblemon (effort values), not its API: only what the mod calls.
package com.cobblemon.mod.common.pokemon;

public class EVs extends PokemonStats {
    public static final int MAX_STAT_VALUE = 252;

    @Override
    protected int getDefaultValue() {
        return 0;
    }

    @Override
    protected int getMaxValue() {
        return MAX_STAT_VALUE;
    }

    public EVs copy() {
        EVs copy = new EVs();
        copyInto(copy);
        return copy;
    }
}
