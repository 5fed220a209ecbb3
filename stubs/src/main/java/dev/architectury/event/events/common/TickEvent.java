// Stand-in for Architectury (tick events), not its API: only what the mod calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public interface TickEvent {
    /** Fired by the server at the end of each tick. */
    Event<Server> SERVER_POST = EventFactory.of(Server.class);

    @FunctionalInterface
    interface Server {
        void tick(MinecraftServer server);
    }
}
