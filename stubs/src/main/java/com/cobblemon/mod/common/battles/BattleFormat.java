// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.battles;

import java.util.Set;

/** An immutable battle format; adjustLevel 0 means Pokémon keep their own levels. */
public final class BattleFormat {
    public static final String DEFAULT_MOD = "cobblemon";

    private final String mod;
    private final BattleType battleType;
    private final Set<String> ruleSet;
    private final int gen;
    private final int adjustLevel;

    public BattleFormat(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        this.mod = mod;
        this.battleType = battleType;
        this.ruleSet = Set.copyOf(ruleSet);
        this.gen = gen;
        this.adjustLevel = adjustLevel;
    }

    public BattleFormat copy(String mod, BattleType battleType, Set<String> ruleSet, int gen, int adjustLevel) {
        return new BattleFormat(mod, battleType, ruleSet, gen, adjustLevel);
    }

    public String getMod() {
        return this.mod;
    }

    public BattleType getBattleType() {
        return this.battleType;
    }

    public Set<String> getRuleSet() {
        return this.ruleSet;
    }

    public int getGen() {
        return this.gen;
    }

    public int getAdjustLevel() {
        return this.adjustLevel;
    }

    /**
     * Cobblemon's BattleFormat is a Kotlin data class with field-based equals and its own
     * toString, whereas this stub keeps identity equality and prints different text.
     */
    @Override
    public String toString() {
        return "BattleFormat[" + this.mod + ", " + this.battleType.name() + ", gen " + this.gen
                + (this.adjustLevel > 0 ? ", level " + this.adjustLevel : "") + "]";
    }
}
