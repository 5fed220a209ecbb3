// Stand-in for Cobblemon (sounds), not its API: only what the mod calls.
package com.cobblemon.mod.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class CobblemonSounds {
    public static final SoundEvent POKE_BALL_RECALL = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_ball.recall"));

    private CobblemonSounds() {
    }

    /**
     * Registers only the recall sound, whereas Cobblemon's own class registers many sound events.
     */
    static void register() {
        Registry.register(BuiltInRegistries.SOUND_EVENT, ResourceLocation.fromNamespaceAndPath("cobblemon", "poke_ball.recall"), POKE_BALL_RECALL);
    }
}
