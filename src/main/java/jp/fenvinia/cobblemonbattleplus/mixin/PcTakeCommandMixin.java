/*
 * Stops the pc take command for a target before it runs when the battle-factory guard blocks
 * either the target or the executor. The refusal message is sent and 0 is returned in place of the
 * command's work.
 */
package jp.fenvinia.cobblemonbattleplus.mixin;

import com.cobblemon.mod.common.command.PcTakeCommand;
import com.mojang.brigadier.context.CommandContext;

import jp.fenvinia.cobblemonbattleplus.battlefactory.BattleFactoryCommandGuard;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PcTakeCommand.class)
public abstract class PcTakeCommandMixin {
    @Inject(method = "executeWithTarget(Lcom/mojang/brigadier/context/CommandContext;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/server/level/ServerPlayer;)I", at = @At("HEAD"), cancellable = true, remap = false)
    private void cobblemonbattleplus$blockPcTakeDuringBattleFactory(CommandContext<CommandSourceStack> context, ServerPlayer target, ServerPlayer executor, CallbackInfoReturnable<Integer> cir) {
        // Both the player whose PC is taken from and the executor are checked, so either one being
        // blocked stops the command.
        if (!BattleFactoryCommandGuard.isAnyPcCommandBlocked(target, executor)) {
            return;
        }

        // The executor gets the message when present; otherwise it falls back to the target.
        BattleFactoryCommandGuard.sendPcBlocked(executor != null ? executor : target);
        cir.setReturnValue(0);
    }
}
