// Stand-in for Cobblemon (Pokémon entities), not its API: only what the mod calls.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.entity.pokemon.effects.EffectTracker;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A Pokémon sent out into the world. */
public class PokemonEntity extends Mob {
    /** Made only by sending a Pokémon out (it needs its Pokémon), so the type has no factory. */
    public static final EntityType<PokemonEntity> TYPE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("cobblemon", "pokemon"),
            new EntityType<>(null, 0.6F, 0.6F));
    /** Beam mode of a Pokémon being recalled into its ball. */
    public static final int BEAM_MODE_RECALL = 3;
    /** Ticks the recall beam takes before the Pokémon leaves the world (1.5 s at 20 ticks/s). */
    public static final int RECALL_TICKS = 30;

    private final Pokemon pokemon;
    private final EffectTracker effects = new EffectTracker();
    private int phasingTargetId = -1;
    private int beamMode;
    private Entity ownerEntity;
    private CompletableFuture<Pokemon> recallFuture;

    public PokemonEntity(Level level, Pokemon pokemon) {
        super(TYPE, level);
        this.pokemon = pokemon;
    }

    public Pokemon getPokemon() {
        return this.pokemon;
    }

    /** Named after its Pokémon (nickname, else species), not the entity type. */
    @Override
    public Component getName() {
        return this.pokemon.getDisplayName();
    }

    /** The id of the entity a beam is drawn to (recall target), or -1 for none. */
    public int getPhasingTargetId() {
        return this.phasingTargetId;
    }

    public void setPhasingTargetId(int phasingTargetId) {
        this.phasingTargetId = phasingTargetId;
    }

    public int getBeamMode() {
        return this.beamMode;
    }

    public void setBeamMode(int beamMode) {
        this.beamMode = beamMode;
    }

    public EffectTracker getEffects() {
        return this.effects;
    }

    /** The trainer (player or NPC) that sent this Pokémon out, or null. */
    public void setOwnerEntity(Entity ownerEntity) {
        this.ownerEntity = ownerEntity;
    }

    /**
     * Beams the Pokémon back toward its owner and recalls it after RECALL_TICKS server ticks. A
     * second call while a recall is underway returns the same future.
     */
    public CompletableFuture<Pokemon> recallWithAnimation() {
        if (this.recallFuture != null) {
            return this.recallFuture;
        }
        CompletableFuture<Pokemon> future = new CompletableFuture<>();
        this.recallFuture = future;
        MinecraftServer server = getServer();
        if (!isAlive() || server == null) {
            finishRecall();
            future.complete(this.pokemon);
            return future;
        }
        if (this.phasingTargetId == -1 && this.ownerEntity != null) {
            this.phasingTargetId = this.ownerEntity.getId();
        }
        this.beamMode = BEAM_MODE_RECALL;
        setNoGravity(true);
        runAfterTicks(server, RECALL_TICKS, () -> {
            finishRecall();
            future.complete(this.pokemon);
        });
        return future;
    }

    private void finishRecall() {
        if (this.pokemon.getEntity() == this) {
            this.pokemon.recall();
        } else if (isAlive()) {
            discard();
        }
    }

    private static void runAfterTicks(MinecraftServer server, int ticks, Runnable task) {
        int due = server.getTickCount() + ticks;
        Runnable[] check = new Runnable[1];
        check[0] = () -> {
            if (server.getTickCount() >= due) {
                task.run();
            } else {
                // Queued again: tasks run once per server tick.
                server.execute(check[0]);
            }
        };
        server.execute(check[0]);
    }
}
