// Stand-in for RCT API (battle AI), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.ai;

/**
 * The AI an NPC trainer battles with. Battles are not simulated on this host (the host declares
 * the winner), so the AI has nothing to do.
 */
public class RCTBattleAI {
    public RCTBattleAI() {
    }
}
