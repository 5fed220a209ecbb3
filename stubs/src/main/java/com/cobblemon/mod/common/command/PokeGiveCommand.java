// Stand-in for Cobblemon (/pokegive), not its API: what the example console and tests call.
package com.cobblemon.mod.common.command;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /pokegive <species> [level] (operators) adds a new Pokemon to the player's party, or the PC when it is full. */
public final class PokeGiveCommand {
    public static final PokeGiveCommand INSTANCE = new PokeGiveCommand();
    private static final int DEFAULT_LEVEL = 5;

    private PokeGiveCommand() {
    }

    public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // This stub takes one species word and an optional separate level (default 5, from 1 to
        // the configured maximum). Cobblemon's /pokegive instead takes a single Pokémon properties
        // argument: a species followed by key=value options such as level.
        dispatcher.register(Commands.literal("pokegive")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("species", StringArgumentType.word())
                        .executes(context -> execute(context, DEFAULT_LEVEL))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, Cobblemon.config.getMaxPokemonLevel()))
                                .executes(context -> execute(context, IntegerArgumentType.getInteger(context, "level"))))));
    }

    public int execute(CommandContext<CommandSourceStack> context, int level) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String species = StringArgumentType.getString(context, "species");
        if (PokemonSpecies.getByName(species) == null) {
            context.getSource().sendFailure(Component.literal("Unknown species: " + species));
            return 0;
        }
        PokemonProperties properties = new PokemonProperties();
        properties.setSpecies(species);
        properties.setLevel(level);
        Pokemon pokemon = properties.create(player);
        boolean toParty = Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon);
        if (!toParty && !Cobblemon.INSTANCE.getStorage().getPC(player).add(pokemon)) {
            context.getSource().sendFailure(Component.literal("No room in party or PC"));
            return 0;
        }
        context.getSource().sendSuccess(() -> Component.literal("Gave " + PcSearchCommand.describe(pokemon) + " to "
                + player.getScoreboardName() + (toParty ? "" : " (sent to the PC)")), false);
        return 1;
    }
}
