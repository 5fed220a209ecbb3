// Stand-in for Minecraft (sound categories), not its API: only what the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    RECORDS,
    PLAYERS
}
