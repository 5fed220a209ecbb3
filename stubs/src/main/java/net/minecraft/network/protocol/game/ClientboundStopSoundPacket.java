// Stand-in for Minecraft (the "stop sound" packet), not its API: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** Stops the named sound (null: every sound) in the category (null: every category). */
public class ClientboundStopSoundPacket implements Packet<Object> {
    private final ResourceLocation name;
    private final SoundSource source;

    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
        this.name = name;
        this.source = source;
    }

    @Override
    public String toString() {
        return "StopSound[" + (name == null ? "*" : name) + ", " + (source == null ? "*" : source) + "]";
    }
}
