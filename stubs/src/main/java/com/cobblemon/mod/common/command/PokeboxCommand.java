// Stand-in for Cobblemon (/pokebox), not its API: only what the mod's mixin targets.
package com.cobblemon.mod.common.command;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /pokebox <party slot> [box] moves a party Pokemon into the PC (the first box with room when none is given). */
public final class PokeboxCommand {
    public static final PokeboxCommand INSTANCE = new PokeboxCommand();

    private PokeboxCommand() {
    }

    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("pokebox")
                .then(Commands.argument("slot", IntegerArgumentType.integer(1, PartyStore.DEFAULT_SIZE))
                        .executes(context -> run(context, null))
                        .then(Commands.argument("box", IntegerArgumentType.integer(1, PCStore.BOX_COUNT))
                                .executes(context -> run(context, IntegerArgumentType.getInteger(context, "box"))))));
    }

    private int run(CommandContext<CommandSourceStack> context, Integer box) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        int slot = IntegerArgumentType.getInteger(context, "slot");
        Pokemon pokemon = Cobblemon.INSTANCE.getStorage().getParty(player).get(slot - 1);
        if (pokemon == null) {
            context.getSource().sendFailure(Component.literal("Party slot " + slot + " is empty"));
            return 0;
        }
        return execute(context, player, List.of(pokemon), box);
    }

    /** box is 1-based, or null for the first box with room. Returns how many were moved. */
    public int execute(CommandContext<CommandSourceStack> context, ServerPlayer player, Collection<Pokemon> pokemons, Integer box) {
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
        int moved = 0;
        for (Pokemon pokemon : pokemons) {
            // A Pokemon that is sent out comes back before it is boxed
            pokemon.recall();
            boolean stored = box == null ? pc.add(pokemon) : pc.add(box - 1, pokemon);
            if (!stored) {
                context.getSource().sendFailure(Component.literal(box == null ? "The PC is full" : "Box " + box + " is full"));
                break;
            }
            moved++;
            context.getSource().sendSuccess(() -> Component.literal("Moved " + PcSearchCommand.describe(pokemon) + " to box "
                    + (pokemon.getStoreCoordinates().box() + 1) + " slot " + (pokemon.getStoreCoordinates().slot() + 1)), false);
        }
        return moved;
    }
}
