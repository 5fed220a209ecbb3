// Stand-in for RCT API (battle AI), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.ai;

/**
 * The AI an NPC trainer battles with. Battles are not simulated on this host (the host declares
 * the winner), so the AI only records that it was attached to a battle.
 */
public class RCTBattleAI {
    private int battlesJoined;

    public RCTBattleAI() {
    }

    /** Called by the battle manager when the trainer using this AI enters a battle. */
    public void onBattleStart() {
        this.battlesJoined++;
    }

    public int getBattlesJoined() {
        return this.battlesJoined;
    }
}
