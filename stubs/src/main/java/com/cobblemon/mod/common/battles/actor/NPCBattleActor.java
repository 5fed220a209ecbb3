// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/** An NPC trainer battling with its trainer model's team; backed by its entity (usually an NPCEntity). */
public class NPCBattleActor extends BattleActor implements EntityBackedBattleActor<LivingEntity> {
    private final String name;
    private final LivingEntity entity;
    private final RCTBattleAI ai;

    public NPCBattleActor(UUID uuid, String name, LivingEntity entity, RCTBattleAI ai, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
        this.name = name;
        this.entity = entity;
        this.ai = ai;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public LivingEntity getEntity() {
        return this.entity;
    }

    public RCTBattleAI getAi() {
        return this.ai;
    }
}
