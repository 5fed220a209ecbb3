// Stand-in for Architectury (player events), not its API: only what the mod calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

public interface PlayerEvent {
    /** Fired by the launcher before a leaving player is removed from the server. */
    Event<PlayerQuit> PLAYER_QUIT = EventFactory.of(PlayerQuit.class);

    @FunctionalInterface
    interface PlayerQuit {
        void quit(ServerPlayer player);
    }
}
