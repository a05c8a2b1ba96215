/*
 * Turns particle settings into one concrete random sample. One random value in [0,1) is drawn per
 * attribute, in declaration order, and added to that attribute's base. The results are then packed
 * into a Sample, with four values combined into one colour integer.
 */
package net.calvolor.draconicnext.core.machine;

import java.util.function.DoubleSupplier;

import net.calvolor.draconicnext.api.machine.ParticleRules;
import net.calvolor.draconicnext.api.machine.ParticleSettings;

public final class ParticleEngine implements ParticleRules {
    @Override
    public boolean enabled(boolean invert, boolean powered) {
        // Enabled when exactly one of invert and powered is true.
        return invert != powered;
    }

    @Override
    public Sample sample(ParticleSettings settings, DoubleSupplier random) {
        var values = new double[settings.ranges().size()];
        // Ranges are looked up by ordinal, so the settings list must follow the attribute
        // declaration order.
        for (var attribute : ParticleSettings.Attribute.values()) {
            var range = settings.ranges().get(attribute.ordinal());
            var unit = random.getAsDouble();
            if (!Double.isFinite(unit) || unit < 0 || unit >= 1)
                throw new IllegalArgumentException("Random sample must be in [0,1)");
            // Integer attributes use floor(unit × (random + 1)), so each whole value from base to
            // base + random is equally likely. Example: random 3 yields 0–3. Other attributes lie
            // in [base, base + random).
            values[attribute.ordinal()] = range.base() + (attribute.integer
                    ? Math.floor(unit * (range.random() + 1))
                    : unit * range.random());
        }

        // Values 3, 0, 1 and 2 go into bits 24–31, 16–23, 8–15 and 0–7, in that order.
        var colour = ((int) values[3] << 24) | ((int) values[0] << 16)
                | ((int) values[1] << 8) | (int) values[2];
        return new Sample(values[11], values[12], values[13],
                values[8], values[9], values[10],
                colour, (float) values[4], (int) values[5],
                (float) values[6], (int) values[7],
                settings.type(), settings.collision());
    }
}
