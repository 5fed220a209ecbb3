/*
 * Stops the pokebox command before it moves any Pokémon when the battle-factory guard blocks
 * either the sender or the player named by the command. The refusal message is sent and 0 is
 * returned, leaving the given Pokémon and box untouched.
 */
package jp.fenvinia.cobblemonbattleplus.mixin;

import com.cobblemon.mod.common.command.PokeboxCommand;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;

import jp.fenvinia.cobblemonbattleplus.battlefactory.BattleFactoryCommandGuard;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PokeboxCommand.class)
public abstract class PokeboxCommandMixin {
    @Inject(method = "execute(Lcom/mojang/brigadier/context/CommandContext;Lnet/minecraft/server/level/ServerPlayer;Ljava/util/Collection;Ljava/lang/Integer;)I", at = @At("HEAD"), cancellable = true, remap = false)
    private void cobblemonbattleplus$blockPokeboxDuringBattleFactory(CommandContext<CommandSourceStack> context, ServerPlayer player, Collection<Pokemon> pokemons, Integer box, CallbackInfoReturnable<Integer> cir) {
        // This is null when a non-player source runs the command; the guard receives it along with
        // the target player.
        ServerPlayer sourcePlayer = context.getSource().getPlayer();
        if (!BattleFactoryCommandGuard.isAnyPcCommandBlocked(sourcePlayer, player)) {
            return;
        }

        // The sender is preferred as the message recipient, with the target player used when there
        // is no sender.
        BattleFactoryCommandGuard.sendPcBlocked(sourcePlayer != null ? sourcePlayer : player);
        cir.setReturnValue(0);
    }
}
