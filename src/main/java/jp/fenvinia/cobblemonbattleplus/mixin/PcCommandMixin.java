/*
 * Stops the pc command before it runs when the battle-factory guard blocks the calling player. A
 * refusal message goes to that player and the command reports 0 instead of running its original
 * body.
 */
package jp.fenvinia.cobblemonbattleplus.mixin;

import com.cobblemon.mod.common.command.PcCommand;
import com.mojang.brigadier.context.CommandContext;

import jp.fenvinia.cobblemonbattleplus.battlefactory.BattleFactoryCommandGuard;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PcCommand.class)
public abstract class PcCommandMixin {
    @Inject(method = "execute(Lcom/mojang/brigadier/context/CommandContext;)I", at = @At("HEAD"), cancellable = true, remap = false)
    private void cobblemonbattleplus$blockPcDuringBattleFactory(CommandContext<CommandSourceStack> context, CallbackInfoReturnable<Integer> cir) {
        // This is null when the command comes from a non-player source, and it is passed to the
        // guard as it is.
        ServerPlayer player = context.getSource().getPlayer();
        if (!BattleFactoryCommandGuard.isPcCommandBlocked(player)) {
            return;
        }

        BattleFactoryCommandGuard.sendPcBlocked(player);
        // Setting a return value at HEAD cancels the original method; 0 becomes the command's
        // result.
        cir.setReturnValue(0);
    }
}
