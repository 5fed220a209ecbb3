// Stand-in for Cobblemon (/pctake), not its API: only what the mod's mixin targets.
package com.cobblemon.mod.common.command;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /pctake <box> <slot> moves a Pokemon from the player's PC into their party;
 * /pctake <box> <slot> <player> (operators) does it for another player.
 */
public final class PcTakeCommand {
    public static final PcTakeCommand INSTANCE = new PcTakeCommand();

    private PcTakeCommand() {
    }

    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("pctake")
                .then(Commands.argument("box", IntegerArgumentType.integer(1, PCStore.BOX_COUNT))
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, PCStore.BOX_SIZE))
                                .executes(context -> {
                                    ServerPlayer self = context.getSource().getPlayerOrException();
                                    return executeWithTarget(context, self, self);
                                })
                                .then(Commands.argument("player", StringArgumentType.word())
                                        .requires(source -> source.hasPermission(2))
                                        .executes(context -> executeWithTarget(context, findPlayer(context),
                                                context.getSource().getPlayer()))))));
    }

    // The named player must be online
    private static ServerPlayer findPlayer(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "player");
        for (ServerPlayer player : context.getSource().getServer().getPlayerList().getPlayers()) {
            if (player.getScoreboardName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        context.getSource().sendFailure(Component.literal("No online player named " + name));
        return null;
    }

    /** executor is null when the console runs it. */
    public int executeWithTarget(CommandContext<CommandSourceStack> context, ServerPlayer target, ServerPlayer executor) {
        if (target == null) {
            return 0;
        }
        int box = IntegerArgumentType.getInteger(context, "box");
        int slot = IntegerArgumentType.getInteger(context, "slot");
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(target);
        Pokemon pokemon = pc.get(box - 1, slot - 1);
        if (pokemon == null) {
            context.getSource().sendFailure(Component.literal("Box " + box + " slot " + slot + " is empty"));
            return 0;
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(target);
        if (!party.add(pokemon)) {
            context.getSource().sendFailure(Component.literal(target.getScoreboardName() + "'s party is full"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Took " + PcSearchCommand.describe(pokemon)
                + " from box " + box + " slot " + slot + " into " + target.getScoreboardName() + "'s party"), false);
        return 1;
    }
}
