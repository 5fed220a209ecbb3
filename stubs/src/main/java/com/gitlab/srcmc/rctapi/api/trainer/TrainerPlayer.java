// Stand-in for RCT API (trainers), not its API: only what the mod calls.
package com.gitlab.srcmc.rctapi.api.trainer;

import net.minecraft.server.level.ServerPlayer;

/** A player taking part in a battle with their own party. */
public class TrainerPlayer {
    private final ServerPlayer player;

    public TrainerPlayer(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return this.player;
    }
}
