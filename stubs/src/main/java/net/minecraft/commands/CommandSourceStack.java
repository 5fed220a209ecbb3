// Stand-in for Minecraft (who runs a command, where, and with which op level), not its API: only what the mod calls.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Immutable: the with* methods return changed copies. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
                              String textName, MinecraftServer server, Entity entity) {
        this(source, position, level, permissionLevel, textName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
                               String textName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** Same source, but sends no output at all. */
    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity, true);
    }

    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity, silent);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        // This stub keeps the position unchanged; Minecraft's withLevel rescales it by the two
        // dimensions' coordinate scale.
        return new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, server, entity, silent);
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The player running the command, or null. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Feedback to the runner (unless silenced); broadcastToAdmins also tells the console. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (silent) {
            return;
        }
        Component text = message.get();
        source.sendSystemMessage(text);
        // Here only the server console gets the broadcast; Minecraft also tells online operators
        // and checks the command feedback and admin log game rules.
        if (broadcastToAdmins && source != server) {
            server.sendSystemMessage(Component.literal("[" + textName + ": ").append(text).append("]"));
        }
    }

    /** An error to the runner, in red (unless silenced). */
    public void sendFailure(Component message) {
        if (!silent) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }
}
