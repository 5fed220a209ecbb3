// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/** An NPC trainer battling with its trainer model's team; backed by its entity (usually an NPCEntity). */
public class NPCBattleActor extends BattleActor implements EntityBackedBattleActor<LivingEntity> {
    private final LivingEntity entity;

    public NPCBattleActor(UUID uuid, LivingEntity entity, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
        this.entity = entity;
    }

    @Override
    public LivingEntity getEntity() {
        return this.entity;
    }
}
