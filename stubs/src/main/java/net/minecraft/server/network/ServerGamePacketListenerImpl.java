// Stand-in for Minecraft (a player's connection), not its API: only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** There is no network: a packet "sent" to the player is kept in the player's record. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        player.receivedPackets().add(packet);
    }
}
