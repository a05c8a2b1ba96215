// Stand-in for Minecraft's PiercingWeapon (not served here): only what Draconic Next calls.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record PiercingWeapon(boolean dealsKnockback, boolean dismounts, Optional<Holder<SoundEvent>> sound,
        Optional<Holder<SoundEvent>> hitSound) {
}
