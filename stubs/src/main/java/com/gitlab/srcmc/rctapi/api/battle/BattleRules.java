// Stand-in for RCT API (battle rules), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.battle;

/** Rules for one battle; adjustPlayerLevels sets the players' battle copies to the format's level. */
public class BattleRules {
    private final boolean adjustPlayerLevels;

    public BattleRules() {
        this(false);
    }

    private BattleRules(boolean adjustPlayerLevels) {
        this.adjustPlayerLevels = adjustPlayerLevels;
    }

    public boolean isAdjustPlayerLevels() {
        return this.adjustPlayerLevels;
    }

    public static class Builder {
        private boolean adjustPlayerLevels;

        public Builder() {
        }

        public Builder withAdjustPlayerLevels(boolean adjustPlayerLevels) {
            this.adjustPlayerLevels = adjustPlayerLevels;
            return this;
        }

        public BattleRules build() {
            return new BattleRules(this.adjustPlayerLevels);
        }
    }
}
