// Stand-in for RCT API, not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api;

import com.gitlab.srcmc.rctapi.api.battle.BattleManager;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One API instance per mod id, each with its own trainer registry and battle manager. */
public final class RCTApi {
    private static final Map<String, RCTApi> INSTANCES = new ConcurrentHashMap<>();

    private final TrainerRegistry trainerRegistry = new TrainerRegistry();
    private final BattleManager battleManager = new BattleManager(this.trainerRegistry);

    private RCTApi(String modId) {
    }

    /** Creates the instance for the mod id; a second call returns the existing one. */
    public static RCTApi initInstance(String modId) {
        return INSTANCES.computeIfAbsent(modId, RCTApi::new);
    }

    public static RCTApi getInstance(String modId) {
        RCTApi instance = INSTANCES.get(modId);
        if (instance == null) {
            throw new IllegalStateException("RCT API instance not initialized for " + modId);
        }
        return instance;
    }

    public TrainerRegistry getTrainerRegistry() {
        return this.trainerRegistry;
    }

    public BattleManager getBattleManager() {
        return this.battleManager;
    }
}
