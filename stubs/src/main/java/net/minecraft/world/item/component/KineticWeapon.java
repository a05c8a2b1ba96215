// Stand-in for Minecraft's KineticWeapon (not served here): only what Draconic Next calls.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/** A charged (lance-like) weapon: timings, the three speed conditions and sounds. */
public record KineticWeapon(int contactCooldownTicks, int delayTicks, Condition dismountConditions,
        Condition knockbackConditions, Condition damageConditions, float forwardMovement, float damageMultiplier,
        Optional<Holder<SoundEvent>> sound, Optional<Holder<SoundEvent>> hitSound) {

    public record Condition(int maxDurationTicks, float minSpeed, float minRelativeSpeed) {
        public static Condition ofAttackerSpeed(int maxDurationTicks, float minSpeed) {
            return new Condition(maxDurationTicks, minSpeed, 0.0F);
        }

        public static Condition ofRelativeSpeed(int maxDurationTicks, float minRelativeSpeed) {
            return new Condition(maxDurationTicks, 0.0F, minRelativeSpeed);
        }
    }
}
