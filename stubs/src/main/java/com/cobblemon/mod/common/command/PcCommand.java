// Stand-in for Cobblemon (/pc), not its API: only what the mod's mixin targets.
package com.cobblemon.mod.common.command;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /pc opens the player's PC; with no client here, the opened PC is shown as chat lines. */
public final class PcCommand {
    public static final PcCommand INSTANCE = new PcCommand();

    private PcCommand() {
    }

    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("pc").executes(this::execute));
    }

    public int execute(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            context.getSource().sendFailure(Component.literal("Only a player can open a PC"));
            return 0;
        }
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
        StringBuilder header = new StringBuilder("PC opened:");
        for (int box = 0; box < pc.getBoxCount(); box++) {
            header.append(box == 0 ? " " : ", ").append("Box ").append(box + 1)
                    .append(" (").append(pc.count(box)).append('/').append(PCStore.BOX_SIZE).append(')');
        }
        player.sendSystemMessage(Component.literal(header.toString()));
        for (int box = 0; box < pc.getBoxCount(); box++) {
            if (pc.count(box) == 0) {
                continue;
            }
            StringBuilder line = new StringBuilder("Box ").append(box + 1).append(':');
            for (int slot = 0; slot < PCStore.BOX_SIZE; slot++) {
                Pokemon pokemon = pc.get(box, slot);
                if (pokemon != null) {
                    line.append(" [").append(slot + 1).append("] ").append(PcSearchCommand.describe(pokemon));
                }
            }
            player.sendSystemMessage(Component.literal(line.toString()));
        }
        return 1;
    }
}
