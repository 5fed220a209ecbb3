/*
 * Replaces the post-battle entity handling in battles that include a trainer NPC with recall beams
 * toward each Pokémon's owner. When end() starts and any actor is backed by an NPC the controller
 * marks as a trainer, every Pokémon of each player actor and each trainer-NPC actor has its
 * post-battle operations swapped for a single recall operation. That operation points a beam at
 * the owner, plays the recall sound and schedules the real recall on the server thread after a
 * fixed delay. Actors that are neither players nor trainer NPCs keep their default operations.
 */
package jp.fenvinia.cobblemonbattleplus.mixin;

import com.cobblemon.mod.common.CobblemonSounds;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.fenvinia.cobblemonbattleplus.trainernpc.npc.TrainerNpcController;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PokemonBattle.class)
public abstract class PokemonBattleEndMixin {
    /**
     * Time between the start of the beam and the actual recall.
     */
    private static final long RECALL_FINISH_DELAY_MILLIS = 1500L;

    // In battles involving a trainer NPC, replaces the post-battle entity operations with recall beams toward the owner.
    @Inject(method = "end()V", at = @At("HEAD"), remap = false)
    private void cobblemonbattleplus$prepareTrainerNpcRecall(CallbackInfo ci) {
        PokemonBattle battle = (PokemonBattle) (Object) this;
        if (!this.cobblemonbattleplus$hasTrainerNpcActor(battle)) {
            return;
        }

        // Player actors are handled first. Other actors are touched only if they resolve to a
        // trainer NPC.
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PlayerBattleActor playerActor) {
                this.cobblemonbattleplus$preparePlayerRecall(playerActor);
                continue;
            }

            NPCEntity npc = this.cobblemonbattleplus$getTrainerNpc(actor);
            if (npc == null) {
                continue;
            }

            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                // Clearing first makes the recall the only operation that runs for that Pokémon.
                battlePokemon.getPostBattleEntityOperations().clear();
                battlePokemon.getPostBattleEntityOperations().add(new TrainerNpcRecallOperation(npc));
            }
        }
    }

    private boolean cobblemonbattleplus$hasTrainerNpcActor(PokemonBattle battle) {
        for (BattleActor actor : battle.getActors()) {
            if (this.cobblemonbattleplus$getTrainerNpc(actor) != null) {
                return true;
            }
        }

        return false;
    }

    private NPCEntity cobblemonbattleplus$getTrainerNpc(BattleActor actor) {
        // Only entity-backed actors can resolve to a trainer NPC; any other NPC entity yields
        // null.
        if (!(actor instanceof EntityBackedBattleActor<?> entityBackedActor)) {
            return null;
        }

        if (entityBackedActor.getEntity() instanceof NPCEntity npc) {
            return TrainerNpcController.isTrainerNpc(npc) ? npc : null;
        }

        return null;
    }

    private void cobblemonbattleplus$preparePlayerRecall(PlayerBattleActor playerActor) {
        ServerPlayer player = playerActor.getEntity();
        // With no player entity, that player's Pokémon keep their default post-battle operations.
        if (player == null) {
            return;
        }

        for (BattlePokemon battlePokemon : playerActor.getPokemonList()) {
            battlePokemon.getPostBattleEntityOperations().clear();
            battlePokemon.getPostBattleEntityOperations().add(new PlayerRecallOperation(player));
        }
    }

    /**
     * Run once per Pokémon entity by the battle's post-battle handling, with the owning trainer
     * NPC captured as the beam target.
     */
    private record TrainerNpcRecallOperation(NPCEntity npc) implements Function1<PokemonEntity, Unit> {
        @Override
        public Unit invoke(PokemonEntity entity) {
            // A value of -1 means the entity is not already beaming. If it already is, nothing is
            // done, and no recall is scheduled either.
            if (entity.getPhasingTargetId() == -1) {
                PokemonBattleEndMixin.cobblemonbattleplus$playRecallSound(entity);
                entity.setPhasingTargetId(this.npc.getId());
                entity.setBeamMode(3);
                entity.ejectPassengers();
                entity.setNoGravity(true);
                // The empty task only supplies the delay. thenRun then posts the recall back to
                // the server thread, and the isAlive check skips entities removed in the meantime.
                CompletableFuture.runAsync(() -> {
                }, CompletableFuture.delayedExecutor(RECALL_FINISH_DELAY_MILLIS, TimeUnit.MILLISECONDS))
                    .thenRun(() -> entity.getServer().execute(() -> {
                        if (entity.isAlive()) {
                            entity.getPokemon().recall();
                        }
                    }));
            }

            return Unit.INSTANCE;
        }
    }

    private record PlayerRecallOperation(ServerPlayer player) implements Function1<PokemonEntity, Unit> {
        @Override
        public Unit invoke(PokemonEntity entity) {
            // Effects are wiped on every call, even when the entity is already beaming.
            entity.getEffects().wipe();
            if (entity.getPhasingTargetId() == -1) {
                PokemonBattleEndMixin.cobblemonbattleplus$playRecallSound(entity);
                entity.setPhasingTargetId(this.player.getId());
                entity.setBeamMode(3);
                entity.ejectPassengers();
                entity.setNoGravity(true);
            }

            // Unlike the trainer version, the delayed recall is scheduled whether or not a beam
            // was started here.
            CompletableFuture.runAsync(() -> {
                }, CompletableFuture.delayedExecutor(RECALL_FINISH_DELAY_MILLIS, TimeUnit.MILLISECONDS))
                .thenRun(() -> entity.getServer().execute(() -> {
                    if (entity.isAlive()) {
                        entity.getPokemon().recall();
                    }
                }));

            return Unit.INSTANCE;
        }
    }

    private static void cobblemonbattleplus$playRecallSound(PokemonEntity entity) {
        // A null player plays the sound to everyone nearby, at volume 0.6 and pitch 1.0.
        entity.level().playSound(
            null,
            entity.blockPosition(),
            CobblemonSounds.POKE_BALL_RECALL,
            SoundSource.PLAYERS,
            0.6F,
            1.0F
        );
    }
}
