// Stand-in for Minecraft's SoundEvent (not served here): only what Draconic Next calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

import java.util.Optional;

// A sound by name; nothing is ever played here.
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }
}
