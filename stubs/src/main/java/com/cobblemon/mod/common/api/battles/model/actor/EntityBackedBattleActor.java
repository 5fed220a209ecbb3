// Stand-in for Cobblemon (battles), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.battles.model.actor;

import net.minecraft.world.entity.LivingEntity;

public interface EntityBackedBattleActor<T extends LivingEntity> {
    T getEntity();
}
