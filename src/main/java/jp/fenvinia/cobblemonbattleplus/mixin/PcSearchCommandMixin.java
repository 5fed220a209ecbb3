/*
 * Stops the pc search command before it runs when the battle-factory guard blocks either the
 * player issuing it or the player whose PC is being searched. A refusal message is sent and the
 * command returns 0 instead of running.
 */
package jp.fenvinia.cobblemonbattleplus.mixin;

import com.cobblemon.mod.common.command.PcSearchCommand;
import com.mojang.brigadier.context.CommandContext;

import jp.fenvinia.cobblemonbattleplus.battlefactory.BattleFactoryCommandGuard;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PcSearchCommand.class)
public abstract class PcSearchCommandMixin {
    @Inject(method = "execute(Lcom/mojang/brigadier/context/CommandContext;Lnet/minecraft/server/level/ServerPlayer;)I", at = @At("HEAD"), cancellable = true, remap = false)
    private void cobblemonbattleplus$blockPcSearchDuringBattleFactory(CommandContext<CommandSourceStack> context, ServerPlayer player, CallbackInfoReturnable<Integer> cir) {
        ServerPlayer sourcePlayer = context.getSource().getPlayer();
        // The block applies if either player is blocked. The source player may be null for
        // non-player senders.
        if (!BattleFactoryCommandGuard.isAnyPcCommandBlocked(sourcePlayer, player)) {
            return;
        }

        // The message goes to the issuing player when there is one, otherwise to the searched
        // player.
        BattleFactoryCommandGuard.sendPcBlocked(sourcePlayer != null ? sourcePlayer : player);
        cir.setReturnValue(0);
    }
}
