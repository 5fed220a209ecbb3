// Stand-in for Minecraft (a player on the server), not its API: only what the mod and the other stand-ins call.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.InteractionEvent;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
        // The game also tells the client about the move and the level change; this stub only
        // updates the entity's level and position.
        moveTo(x, y, z, yaw, pitch);
    }

    /** A right click on a block face: InteractionEvent.RIGHT_CLICK_BLOCK; the blocks themselves have no use here. */
    public InteractionResult rightClickBlock(BlockPos pos, Direction face, InteractionHand hand) {
        EventResult result = InteractionEvent.RIGHT_CLICK_BLOCK.invoker().click(this, hand, pos, face);
        if (!result.interruptsFurtherEvaluation()) {
            return InteractionResult.PASS;
        }
        return result.isTrue() ? InteractionResult.SUCCESS : result.isFalse() ? InteractionResult.FAIL : InteractionResult.PASS;
    }

    /** A command source for this player: its op level, position and level; output goes to its chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(), getScoreboardName(), server, this);
    }
}
