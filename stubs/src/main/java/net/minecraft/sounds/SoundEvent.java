// Stand-in for Minecraft's SoundEvent (not served here): only what Draconic Next calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

import java.util.Optional;

// A sound by name; nothing is ever played here.
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }

    // How far the sound carries: its fixed range, else 16 blocks, scaled up by a volume above 1.
    public float getRange(float volume) {
        return fixedRange.orElse(volume > 1.0F ? 16.0F * volume : 16.0F);
    }
}
