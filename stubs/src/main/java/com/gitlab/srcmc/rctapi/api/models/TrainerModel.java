// Stand-in for RCT API (models), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.models;

import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.util.JTO;

import java.util.List;

/** A trainer's team (its name, AI factory and bag are not used on this host). */
public class TrainerModel {
    private final List<PokemonModel> team;

    public TrainerModel(String name, JTO<RCTBattleAI> ai, List<String> bag, List<PokemonModel> team) {
        this.team = List.copyOf(team);
    }

    public List<PokemonModel> getTeam() {
        return this.team;
    }
}
