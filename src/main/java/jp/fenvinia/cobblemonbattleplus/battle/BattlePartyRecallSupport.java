/*
 * Takes Pokemon out of the world for players and NPCs, and copies post-battle state onto a
 * player's own Pokemon. Each recall method that returns a CompletableFuture collects one future
 * per animated recall and joins them with allOf. When nothing is animating, it returns an already
 * completed future, so callers can wait for the animations before they go on. The battle-aware NPC
 * overload reads the actor's battle Pokemon and falls back to the party-based overload.
 * applyPlayerBattleResults carries health, status and PP from each battle Pokemon onto its
 * original.
 */
package jp.fenvinia.cobblemonbattleplus.battle;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;

public final class BattlePartyRecallSupport {
    private BattlePartyRecallSupport() {
    }

    /**
     * Pokemon with a live entity are recalled with an animation, and the result waits on them.
     * Those without an entity are recalled at once and add nothing to the result.
     */
    public static CompletableFuture<Void> recallPlayerParty(ServerPlayer player) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        List<CompletableFuture<?>> recalls = new ArrayList<>();

        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon == null) {
                continue;
            }

            PokemonEntity entity = pokemon.getEntity();
            if (entity != null) {
                recalls.add(entity.recallWithAnimation());
            } else {
                pokemon.recall();
            }
        }

        if (recalls.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.allOf(recalls.toArray(CompletableFuture[]::new));
    }

    /**
     * Returns nothing to wait on, and leaves alone any Pokemon that has no entity.
     */
    public static void recallParty(PlayerPartyStore party) {
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon == null) {
                continue;
            }

            if (pokemon.getEntity() != null) {
                pokemon.tryRecallWithAnimation();
            }
        }
    }

    /**
     * Does nothing if the player has no actor in this battle.
     */
    public static void applyPlayerBattleResults(PokemonBattle battle, ServerPlayer player) {
        BattleActor actor = battle.getActor(player);
        if (actor == null) {
            return;
        }

        for (BattlePokemon battlePokemon : actor.getPokemonList()) {
            applyBattleResult(battlePokemon.getEffectedPokemon(), battlePokemon.getOriginalPokemon());
        }
    }

    /**
     * Example: a source at 30 of 60 HP with a destination max of 120 gives round(120 * 0.5) = 60.
     * A source at 1 of 300 with a destination max of 50 rounds to 0 and is raised to 1. A source
     * at 0 stays at 0.
     */
    private static void applyBattleResult(Pokemon source, Pokemon destination) {
        if (source == null || destination == null) {
            return;
        }

        // Carry over the health ratio; a surviving Pokemon keeps at least 1 HP
        int resolvedHealth = source.getCurrentHealth() <= 0
                ? 0
                : Math.max(
                        1,
                        Math.round(destination.getMaxHealth() * ((float) source.getCurrentHealth() / source.getMaxHealth()))
                );

        // The min keeps health within the destination's maximum even if the source's current
        // health is above its own max.
        destination.setCurrentHealth(Math.min(destination.getMaxHealth(), resolvedHealth));
        destination.setStatus(source.getStatus());
        applyMovePp(source, destination);
    }

    /**
     * Compares only slots 0 to 3, by position. A slot is skipped when either side is empty or the
     * moves' templates differ. Copied PP is clamped to between 0 and the destination's max PP.
     */
    private static void applyMovePp(Pokemon source, Pokemon destination) {
        IntStream.range(0, 4).forEach(index -> {
            Move sourceMove = source.getMoveSet().get(index);
            Move destinationMove = destination.getMoveSet().get(index);
            if (sourceMove == null || destinationMove == null) {
                return;
            }
            if (!sourceMove.getTemplate().equals(destinationMove.getTemplate())) {
                return;
            }

            destinationMove.setCurrentPp(Math.max(0, Math.min(destinationMove.getMaxPp(), sourceMove.getCurrentPp())));
        });
        // Runs once after all four slots, even when no slot changed.
        destination.getMoveSet().update();
    }

    /**
     * A null party gives a completed future, and Pokemon without an entity are skipped rather than
     * recalled.
     */
    public static CompletableFuture<Void> recallNpcParty(NPCEntity npc) {
        NPCPartyStore party = npc.getParty();
        if (party == null) {
            return CompletableFuture.completedFuture(null);
        }

        List<CompletableFuture<?>> recalls = new ArrayList<>();
        for (int index = 0; index < party.size(); index++) {
            Pokemon pokemon = party.get(index);
            if (pokemon == null) {
                continue;
            }

            PokemonEntity entity = pokemon.getEntity();
            if (entity != null) {
                recalls.add(entity.recallWithAnimation());
            }
        }

        if (recalls.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.allOf(recalls.toArray(CompletableFuture[]::new));
    }

    /**
     * Uses the Pokemon that took part in the battle for this NPC. If there is no actor, or none of
     * those Pokemon has an entity, it falls back to recalling from the NPC's party.
     */
    public static CompletableFuture<Void> recallNpcParty(PokemonBattle battle, NPCEntity npc) {
        BattleActor actor = battle.getActor(npc);
        if (actor == null) {
            return recallNpcParty(npc);
        }

        List<CompletableFuture<?>> recalls = new ArrayList<>();
        for (BattlePokemon battlePokemon : actor.getPokemonList()) {
            Pokemon pokemon = battlePokemon.getEffectedPokemon();
            if (pokemon == null) {
                continue;
            }

            PokemonEntity entity = pokemon.getEntity();
            if (entity != null) {
                recalls.add(entity.recallWithAnimation());
            }
        }

        if (recalls.isEmpty()) {
            return recallNpcParty(npc);
        }

        return CompletableFuture.allOf(recalls.toArray(CompletableFuture[]::new));
    }

    /**
     * Starts recall animations without returning a future, so nothing waits on them. If there is
     * no actor, nothing happens.
     */
    public static void startNpcRecallAnimationsIfNeeded(PokemonBattle battle, NPCEntity npc) {
        BattleActor actor = battle.getActor(npc);
        if (actor == null) {
            return;
        }

        for (BattlePokemon battlePokemon : actor.getPokemonList()) {
            Pokemon pokemon = battlePokemon.getEffectedPokemon();
            if (pokemon == null) {
                continue;
            }

            // Only recall entities that are not already phasing out
            PokemonEntity entity = pokemon.getEntity();
            if (entity != null && entity.getPhasingTargetId() == -1) {
                entity.recallWithAnimation();
            }
        }
    }
}
