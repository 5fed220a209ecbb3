// Stand-in for Cobblemon (networking), not its API: only what the mod calls.
package com.cobblemon.mod.common.api.net;

import net.minecraft.server.level.ServerPlayer;

/** A server-to-client message; with no client here, sending records it on the player. */
public abstract class NetworkPacket {
    public void sendToPlayer(ServerPlayer player) {
        encode(player);
        player.receivedPackets().add(this);
    }

    /** Fixes the packet's content at send time, as writing it to the wire would. */
    protected void encode(ServerPlayer player) {
    }
}
