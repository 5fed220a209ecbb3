// Stand-in for Minecraft (a player on the server), not its API: only what the mod and the other stand-ins call.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    /** The player's connection; what is sent through it lands in receivedPackets(). */
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Moves the player to the position in the level, changing level when it is another one. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerLevel current = serverLevel();
        if (level != current) {
            current.removeEntity(this);
            setLevel(level);
            level.addNewPlayer(this);
        }
        moveTo(x, y, z, yaw, pitch);
    }

    /** A command source for this player: its op level, position and level; output goes to its chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(), getScoreboardName(), getName(), server, this);
    }
}
