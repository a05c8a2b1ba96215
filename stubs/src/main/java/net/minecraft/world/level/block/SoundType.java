// Stand-in for Minecraft's SoundType (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/** Volume, pitch and the sound events of a block; the events are null here (sounds are not played). */
public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F, null, null);
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, null, null);
    public static final SoundType GLASS = new SoundType(1.0F, 1.0F, null, null);

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.placeSound = placeSound;
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getBreakSound() { return breakSound; }
    public SoundEvent getPlaceSound() { return placeSound; }
}
