/*
 * Turns a base battle format, a level mode and a flat level into the format provider and rules
 * that a battle starts with. When the mode adjusts player levels, the format is copied with its
 * level replaced by the cap and the rules turn on player level adjustment. Otherwise the base
 * format is used unchanged, with default rules.
 */
package jp.fenvinia.cobblemonbattleplus.battle;

import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormatProvider;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;

public final class BattleLevelService {
    private BattleLevelService() {
    }

    public static BattleLevelConfiguration configure(
            BattleFormat baseFormat,
            BattleLevelMode mode,
            int flatLevel
    ) {
        // NORMAL takes this path, and flatLevel is then ignored.
        if (!mode.adjustsPlayerLevels()) {
            return new BattleLevelConfiguration(baseFormat, new BattleRules());
        }

        // Non-positive levels fall back to 50
        int cap = flatLevel > 0 ? flatLevel : 50;
        // For example, a flatLevel of 0 or -5 gives a cap of 50, while 70 stays 70.
        return new BattleLevelConfiguration(
                new AdjustedBattleFormatProvider(baseFormat, cap),
                new BattleRules.Builder().withAdjustPlayerLevels(true).build()
        );
    }

    public record BattleLevelConfiguration(
            BattleFormatProvider formatProvider,
            BattleRules rules
    ) {
    }

    private record AdjustedBattleFormatProvider(
            com.cobblemon.mod.common.battles.BattleFormat format
    ) implements BattleFormatProvider {
        /**
         * Copies the Cobblemon format, keeping its mod, battle type, rule set and gen and changing
         * only the level.
         */
        private AdjustedBattleFormatProvider(BattleFormat baseFormat, int adjustLevel) {
            this(baseFormat.getCobblemonBattleFormat().copy(
                    baseFormat.getCobblemonBattleFormat().getMod(),
                    baseFormat.getCobblemonBattleFormat().getBattleType(),
                    baseFormat.getCobblemonBattleFormat().getRuleSet(),
                    baseFormat.getCobblemonBattleFormat().getGen(),
                    adjustLevel
            ));
        }

        @Override
        public com.cobblemon.mod.common.battles.BattleFormat getCobblemonBattleFormat() {
            return this.format;
        }
    }
}
