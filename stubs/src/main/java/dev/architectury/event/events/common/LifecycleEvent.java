// Stand-in for Architectury (server lifecycle events), not its API: only what the mod calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public interface LifecycleEvent {
    /** Fired by the launcher once the server is up. */
    Event<ServerState> SERVER_STARTED = EventFactory.of(ServerState.class);

    @FunctionalInterface
    interface ServerState {
        void stateChanged(MinecraftServer server);
    }
}
