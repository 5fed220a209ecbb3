// Stand-in for Cobblemon (/pcsearch), not its API: only what the mod's mixin targets.
package com.cobblemon.mod.common.command;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /pcsearch <name> lists the party and PC Pokemon whose species or nickname contains the name. */
public final class PcSearchCommand {
    public static final PcSearchCommand INSTANCE = new PcSearchCommand();

    private PcSearchCommand() {
    }

    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("pcsearch")
                .then(Commands.argument("name", StringArgumentType.word())
                        .executes(context -> execute(context, context.getSource().getPlayerOrException()))));
    }

    public int execute(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        String query = StringArgumentType.getString(context, "name").toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        for (int slot = 0; slot < party.size(); slot++) {
            Pokemon pokemon = party.get(slot);
            if (pokemon != null && matches(pokemon, query)) {
                found.add("Party " + (slot + 1) + ": " + describe(pokemon));
            }
        }
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player);
        for (int box = 0; box < pc.getBoxCount(); box++) {
            for (int slot = 0; slot < PCStore.BOX_SIZE; slot++) {
                Pokemon pokemon = pc.get(box, slot);
                if (pokemon != null && matches(pokemon, query)) {
                    found.add("Box " + (box + 1) + " slot " + (slot + 1) + ": " + describe(pokemon));
                }
            }
        }
        if (found.isEmpty()) {
            context.getSource().sendFailure(Component.literal("No Pokémon matching '" + query + "'"));
            return 0;
        }
        for (String line : found) {
            context.getSource().sendSuccess(() -> Component.literal(line), false);
        }
        return found.size();
    }

    private static boolean matches(Pokemon pokemon, String query) {
        return pokemon.getSpecies().getName().toLowerCase(Locale.ROOT).contains(query)
                || pokemon.getDisplayName().getString().toLowerCase(Locale.ROOT).contains(query);
    }

    static String describe(Pokemon pokemon) {
        return pokemon.getDisplayName().getString() + " Lv." + pokemon.getLevel();
    }
}
