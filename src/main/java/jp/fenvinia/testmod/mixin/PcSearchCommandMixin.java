/*
 * Blocks Cobblemon's PcSearchCommand when BattleFactoryCommandGuard reports a challenge for either
 * the command's source or the player argument passed to execute. The check runs at the head of
 * execute. A positive result sends the blocked notice and cancels the call with a result of 0.
 */
package jp.fenvinia.testmod.mixin;

import com.cobblemon.mod.common.command.PcSearchCommand;
import com.mojang.brigadier.context.CommandContext;

import jp.fenvinia.testmod.battlefactory.BattleFactoryCommandGuard;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PcSearchCommand.class)
public abstract class PcSearchCommandMixin {

    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private void testmod$blockPcSearchDuringBattleFactory(CommandContext<class_2168> context,
                                                          class_3222 player,
                                                          CallbackInfoReturnable<Integer> cir) {
        // This source value may be null, which the notice target below allows for.
        class_3222 sourcePlayer = context.getSource().method_44023();
        if (!BattleFactoryCommandGuard.isAnyChallengeActive(sourcePlayer, player)) {
            return;
        }
        // When method_44023 yields null, the notice goes to the player argument instead.
        BattleFactoryCommandGuard.sendPcBlocked(sourcePlayer != null ? sourcePlayer : player);
        cir.setReturnValue(0);
    }
}
