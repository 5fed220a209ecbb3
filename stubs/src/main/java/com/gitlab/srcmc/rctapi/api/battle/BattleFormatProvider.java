// Stand-in for RCT API (battle formats), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.battle;

/** Supplies the Cobblemon battle format a battle is started with. */
public interface BattleFormatProvider {
    com.cobblemon.mod.common.battles.BattleFormat getCobblemonBattleFormat();
}
