/*
 * Stops Cobblemon's PcCommand from running while BattleFactoryCommandGuard reports an active
 * challenge for the player behind the command. The injected handler runs before any of execute's
 * own code, and once it sets a return value the original method body is skipped.
 */
package jp.fenvinia.testmod.mixin;

import com.cobblemon.mod.common.command.PcCommand;
import com.mojang.brigadier.context.CommandContext;

import jp.fenvinia.testmod.battlefactory.BattleFactoryCommandGuard;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PcCommand.class)
public abstract class PcCommandMixin {

    /**
     * remap = false stops Mixin from looking execute up in Minecraft's mappings, because the
     * target method belongs to Cobblemon.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private void testmod$blockPcDuringBattleFactory(CommandContext<class_2168> context,
                                                    CallbackInfoReturnable<Integer> cir) {
        class_3222 player = context.getSource().method_44023();
        if (!BattleFactoryCommandGuard.isChallengeActive(player)) {
            return;
        }
        BattleFactoryCommandGuard.sendPcBlocked(player);
        // Setting the return value also cancels execute, so the command yields 0 and none of its
        // body runs.
        cir.setReturnValue(0);
    }
}
