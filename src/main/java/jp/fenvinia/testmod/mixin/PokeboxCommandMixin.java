/*
 * Blocks Cobblemon's PokeboxCommand when BattleFactoryCommandGuard reports a challenge for the
 * command source or the player argument. The injected check runs before execute's body and, when
 * it blocks, sends the notice and cancels execute with a result of 0. The pokemons and box
 * arguments are only part of the matching signature and are not read here.
 */
package jp.fenvinia.testmod.mixin;

import com.cobblemon.mod.common.command.PokeboxCommand;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;

import jp.fenvinia.testmod.battlefactory.BattleFactoryCommandGuard;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PokeboxCommand.class)
public abstract class PokeboxCommandMixin {

    /**
     * The handler's parameters must repeat execute's argument list in order, followed by the
     * CallbackInfoReturnable, for Mixin to bind the injection.
     */
    @Inject(method = "execute", at = @At("HEAD"), cancellable = true, remap = false)
    private void testmod$blockPokeboxDuringBattleFactory(CommandContext<class_2168> context,
                                                         class_3222 player,
                                                         Collection<Pokemon> pokemons,
                                                         Integer box,
                                                         CallbackInfoReturnable<Integer> cir) {
        class_3222 sourcePlayer = context.getSource().method_44023();
        if (!BattleFactoryCommandGuard.isAnyChallengeActive(sourcePlayer, player)) {
            return;
        }
        // Prefers the source player for the notice, falling back to the player argument when
        // method_44023 returns null.
        BattleFactoryCommandGuard.sendPcBlocked(sourcePlayer != null ? sourcePlayer : player);
        cir.setReturnValue(0);
    }
}
