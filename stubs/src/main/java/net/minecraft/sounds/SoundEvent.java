// Stand-in for Minecraft (sound ids), not its API: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    /** Volume 1 is heard up to this many blocks away; louder sounds carry proportionally further. */
    private static final float DEFAULT_RANGE = 16.0F;

    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    /** How far a sound at this volume is heard. */
    public float getRange(float volume) {
        return volume > 1.0F ? DEFAULT_RANGE * volume : DEFAULT_RANGE;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof SoundEvent sound && location.equals(sound.location);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
