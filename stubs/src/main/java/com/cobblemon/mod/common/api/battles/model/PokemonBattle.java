// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.ExperienceGainedPreEvent;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A battle between two sides of actors. It is not simulated: it stays open until the host
 * declares a winner (declareWinner) or stops it (stop); both go through end().
 */
public class PokemonBattle {
    private static final Logger LOGGER = LoggerFactory.getLogger(PokemonBattle.class);

    private final UUID battleId = UUID.randomUUID();
    private final BattleFormat format;
    private final List<BattleActor> side1;
    private final List<BattleActor> side2;
    private final List<BattleActor> winners = new ArrayList<>();
    private final List<Function1<PokemonBattle, Unit>> onEndHandlers = new ArrayList<>();
    private boolean ended;

    public PokemonBattle(BattleFormat format, List<? extends BattleActor> side1, List<? extends BattleActor> side2) {
        this.format = format;
        this.side1 = List.copyOf(side1);
        this.side2 = List.copyOf(side2);
    }

    public UUID getBattleId() {
        return this.battleId;
    }

    /** Side 1's actors, then side 2's. */
    public List<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(this.side1);
        actors.addAll(this.side2);
        return actors;
    }

    /** The actor backed by this entity (a player or an NPC), or null. */
    public BattleActor getActor(Entity entity) {
        for (BattleActor actor : getActors()) {
            if (actor.getUuid().equals(entity.getUUID())) {
                return actor;
            }
        }
        return null;
    }

    /** The winning side's actors; empty while the battle is open or after stop(). */
    public List<BattleActor> getWinners() {
        return List.copyOf(this.winners);
    }

    /** Run in order, once, when the battle ends. */
    public List<Function1<PokemonBattle, Unit>> getOnEndHandlers() {
        return this.onEndHandlers;
    }

    /** The actor's whole side wins; then the battle ends. */
    public void declareWinner(BattleActor winner) {
        List<BattleActor> winningSide = this.side1.contains(winner) ? this.side1 : this.side2.contains(winner) ? this.side2 : null;
        if (winningSide == null) {
            throw new IllegalArgumentException("Actor " + winner.getUuid() + " is not in battle " + this.battleId);
        }
        if (!this.ended) {
            this.winners.clear();
            this.winners.addAll(winningSide);
        }
        end();
    }

    /**
     * Ends the battle once: runs each battle Pokémon's post-battle operations on its entity, lets
     * the winners' Pokémon gain experience, runs the end handlers, then unregisters the battle.
     */
    public void end() {
        if (this.ended) {
            return;
        }
        this.ended = true;
        try {
            runPostBattleEntityOperations();
            grantExperience();
            for (Function1<PokemonBattle, Unit> handler : List.copyOf(this.onEndHandlers)) {
                try {
                    handler.invoke(this);
                } catch (RuntimeException exception) {
                    // One failing handler must not keep the others from running.
                    LOGGER.error("Battle end handler failed for battle {}", this.battleId, exception);
                }
            }
        } finally {
            BattleRegistry.unregister(this.battleId);
        }
    }

    /** Ends the battle with no winner (e.g. a forfeit forced by the host). */
    public void stop() {
        if (!this.ended) {
            this.winners.clear();
        }
        end();
    }

    private void runPostBattleEntityOperations() {
        for (BattleActor actor : getActors()) {
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                PokemonEntity entity = battlePokemon.getEntity();
                if (entity == null) {
                    continue;
                }
                for (Function1<PokemonEntity, Unit> operation : List.copyOf(battlePokemon.getPostBattleEntityOperations())) {
                    try {
                        operation.invoke(entity);
                    } catch (RuntimeException exception) {
                        LOGGER.error("Post-battle operation failed for {}", battlePokemon.getEffectedPokemon(), exception);
                    }
                }
            }
        }
    }

    /**
     * Each winning Pokémon (its original, e.g. the party member) gains the sum of the defeated
     * Pokémon's levels; EXPERIENCE_GAINED_EVENT_PRE is posted first and a cancel stops the gain.
     */
    private void grantExperience() {
        if (this.winners.isEmpty()) {
            return;
        }
        int defeatedLevels = 0;
        for (BattleActor actor : getActors()) {
            if (!this.winners.contains(actor)) {
                for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                    defeatedLevels += battlePokemon.getEffectedPokemon().getLevel();
                }
            }
        }
        // The sum of defeated levels is this stub's own rule, not Cobblemon's experience formula.
        int experience = Math.max(1, defeatedLevels);
        for (BattleActor actor : this.winners) {
            for (BattlePokemon battlePokemon : actor.getPokemonList()) {
                Pokemon pokemon = battlePokemon.getOriginalPokemon();
                CobblemonEvents.EXPERIENCE_GAINED_EVENT_PRE.post(
                        new ExperienceGainedPreEvent(pokemon, experience),
                        event -> event.getPokemon().addExperience(event.getExperience())
                );
            }
        }
    }

    @Override
    public String toString() {
        return "PokemonBattle[" + this.battleId + ", " + this.format + "]";
    }
}
