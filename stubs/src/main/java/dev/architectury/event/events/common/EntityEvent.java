// Stand-in for Architectury (living entity damage and death events), not its API: only what the mod calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface EntityEvent {
    /** Fired before a living entity takes damage; an interrupting result stops the damage. */
    Event<LivingHurt> LIVING_HURT = EventFactory.of(LivingHurt.class);
    /** Fired when a living entity would die; an interrupting result cancels the death. */
    Event<LivingDeath> LIVING_DEATH = EventFactory.of(LivingDeath.class);

    @FunctionalInterface
    interface LivingHurt {
        EventResult hurt(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    interface LivingDeath {
        EventResult die(LivingEntity entity, DamageSource source);
    }
}
