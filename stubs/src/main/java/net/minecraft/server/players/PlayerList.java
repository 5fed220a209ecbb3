// Stand-in for Minecraft (the online players), not its API: only what the mod and the other stand-ins call.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** A joining player: listed, and added to the player's level. */
    public void placeNewPlayer(ServerPlayer player) {
        if (getPlayer(player.getUUID()) != null) {
            throw new IllegalStateException("Player " + player.getScoreboardName() + " is already online");
        }
        players.add(player);
        player.serverLevel().addNewPlayer(player);
    }

    /** A leaving player: unlisted and taken out of the level. */
    public void remove(ServerPlayer player) {
        player.closeContainer();
        // The game also saves the leaving player's data; this stub saves nothing.
        players.remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }
}
