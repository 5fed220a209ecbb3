// Stand-in for RCT API (models), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.models;

import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.util.JTO;

import java.util.List;

/** A trainer's name, AI factory, bag (item ids) and team. */
public class TrainerModel {
    private final String name;
    private final JTO<RCTBattleAI> ai;
    private final List<String> bag;
    private final List<PokemonModel> team;

    public TrainerModel(String name, JTO<RCTBattleAI> ai, List<String> bag, List<PokemonModel> team) {
        this.name = name;
        this.ai = ai;
        this.bag = List.copyOf(bag);
        this.team = List.copyOf(team);
    }

    public String getName() {
        return this.name;
    }

    public JTO<RCTBattleAI> getAI() {
        return this.ai;
    }

    public List<String> getBag() {
        return this.bag;
    }

    public List<PokemonModel> getTeam() {
        return this.team;
    }
}
