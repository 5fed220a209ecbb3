// Stand-in for RCT API (battle formats), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.battle;

import com.cobblemon.mod.common.battles.BattleType;

import java.util.Set;

/** Named formats (trainer presets name them, e.g. "GEN_9_SINGLES"); each maps to a Cobblemon format. */
public enum BattleFormat implements BattleFormatProvider {
    GEN_9_SINGLES(BattleType.SINGLES),
    GEN_9_DOUBLES(BattleType.DOUBLES),
    GEN_9_TRIPLES(BattleType.TRIPLES);

    private final com.cobblemon.mod.common.battles.BattleFormat format;

    BattleFormat(BattleType battleType) {
        this.format = new com.cobblemon.mod.common.battles.BattleFormat(
                com.cobblemon.mod.common.battles.BattleFormat.DEFAULT_MOD,
                battleType,
                Set.of(),
                9,
                0
        );
    }

    @Override
    public com.cobblemon.mod.common.battles.BattleFormat getCobblemonBattleFormat() {
        return this.format;
    }
}
