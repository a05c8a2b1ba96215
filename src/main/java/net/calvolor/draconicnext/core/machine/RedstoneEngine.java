/*
 * Applies two small redstone rules: stepping a potentiometer level and gating a rain sensor.
 */
package net.calvolor.draconicnext.core.machine;

import net.calvolor.draconicnext.api.machine.RedstoneRules;

public final class RedstoneEngine implements RedstoneRules {
    @Override
    public int adjustPotentiometer(int power, boolean decrease) {
        if (power < 0 || power > 15) throw new IllegalArgumentException("Power must be between 0 and 15");
        // The level moves one step and is clamped, so decreasing at 0 stays 0 and increasing at 15
        // stays 15.
        return Math.clamp(power + (decrease ? -1 : 1), 0, 15);
    }

    @Override
    public boolean rainSensor(boolean levelRaining, boolean rainFallingHere) {
        return levelRaining && rainFallingHere;
    }
}
