// Stand-in for Minecraft (a level on the server), not its API: only what the mod and the other stand-ins call.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** One server tick for this level: time passes. */
    public void tick() {
        // Only time passes; the game's level tick also ticks entities and weather.
        advanceTime();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Player player : super.players()) {
            if (player instanceof ServerPlayer serverPlayer) {
                players.add(serverPlayer);
            }
        }
        return players;
    }

    /** A joining (or arriving) player enters this level. */
    public void addNewPlayer(ServerPlayer player) {
        if (!addFreshEntity(player)) {
            throw new IllegalStateException("Player " + player.getScoreboardName() + " is already in " + this);
        }
    }
}
