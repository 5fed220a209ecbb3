/*
 * Blocks Cobblemon's PcTakeCommand in executeWithTarget when BattleFactoryCommandGuard reports a
 * challenge for either the target or the executor. Both players arrive as method arguments, so the
 * command source is not consulted. A positive check sends the blocked notice and cancels the call
 * with a result of 0.
 */
package jp.fenvinia.testmod.mixin;

import com.cobblemon.mod.common.command.PcTakeCommand;
import com.mojang.brigadier.context.CommandContext;

import jp.fenvinia.testmod.battlefactory.BattleFactoryCommandGuard;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PcTakeCommand.class)
public abstract class PcTakeCommandMixin {

    @Inject(method = "executeWithTarget", at = @At("HEAD"), cancellable = true, remap = false)
    private void testmod$blockPcTakeDuringBattleFactory(CommandContext<class_2168> context,
                                                        class_3222 target,
                                                        class_3222 executor,
                                                        CallbackInfoReturnable<Integer> cir) {
        // Either player being in a challenge is enough to stop the take.
        if (!BattleFactoryCommandGuard.isAnyChallengeActive(target, executor)) {
            return;
        }
        // The executor gets the notice when present; if executor is null the target is told
        // instead.
        BattleFactoryCommandGuard.sendPcBlocked(executor != null ? executor : target);
        cir.setReturnValue(0);
    }
}
