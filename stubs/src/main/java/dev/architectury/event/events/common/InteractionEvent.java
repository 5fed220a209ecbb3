// Stand-in for Architectury (player interaction events), not its API: only what the mod calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public interface InteractionEvent {
    /** Fired when a player right-clicks an entity; an interrupting result replaces the entity's own handling. */
    Event<InteractEntity> INTERACT_ENTITY = EventFactory.of(InteractEntity.class);
    /** Fired when a player right-clicks a block face. */
    Event<RightClickBlock> RIGHT_CLICK_BLOCK = EventFactory.of(RightClickBlock.class);

    @FunctionalInterface
    interface InteractEntity {
        EventResult interact(Player player, Entity entity, InteractionHand hand);
    }

    @FunctionalInterface
    interface RightClickBlock {
        EventResult click(Player player, InteractionHand hand, BlockPos pos, Direction face);
    }
}
