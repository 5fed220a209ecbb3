// Stand-in for Minecraft (the online players), not its API: only what the mod and the other stand-ins call.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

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

    /** Name lookup ignores case, as player names are unique regardless of case. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }
}
