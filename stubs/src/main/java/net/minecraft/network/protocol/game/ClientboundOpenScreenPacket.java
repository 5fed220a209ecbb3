// Stand-in for Minecraft (the "open menu screen" packet), not its API: what the host records when a menu opens.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * No menu type, unlike Minecraft's.
 */
public record ClientboundOpenScreenPacket(int containerId, Component title) implements Packet<Object> {
}
