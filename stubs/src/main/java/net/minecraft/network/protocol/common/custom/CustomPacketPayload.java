// Stand-in for Minecraft (mod network payloads), not its API: only what the mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel id a payload travels on. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
