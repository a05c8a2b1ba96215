/*
 * Tests the particle rules: sample turns ParticleSettings and a random source into a Sample, and
 * enabled is true exactly when its two flags differ.
 */
package net.calvolor.draconicnext.core.machine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.machine.ParticleRules;
import net.calvolor.draconicnext.api.machine.ParticleRules.Sample;
import net.calvolor.draconicnext.api.machine.ParticleSettings;
import net.calvolor.draconicnext.api.machine.ParticleSettings.Range;
import org.junit.jupiter.api.Test;

class ParticleEngineTest {
    @Test
    void loadedRulesSampleDefaultAtLowestRandom() {
        CoreFactory core = CoreFactories.load();
        ParticleRules rules = core.particleRules();
        assertEquals(new Sample(-1, -1, -1, -0.1, -0.1, -0.1, 0, 0f, 20, 0f, 0, 0, false),
                rules.sample(ParticleSettings.DEFAULT, () -> 0));
        assertFalse(rules.enabled(true, true));
        assertTrue(rules.enabled(true, false));
        assertTrue(rules.enabled(false, true));
        assertFalse(rules.enabled(false, false));
    }

    @Test
    void attributesLandInTheirSlotsAndIntegersRoundDown() {
        var rules = CoreFactories.load().particleRules();
        var settings = new ParticleSettings(List.of(
                new Range(1, 0), new Range(2, 0), new Range(3, 0), new Range(4, 0),
                new Range(5, 10), new Range(6, 4), new Range(0.1, 0), new Range(7, 0),
                new Range(0.5, 0), new Range(0.6, 0), new Range(0.7, 0),
                new Range(8, 0), new Range(9, 0), new Range(-9, 0)), 10, 3, true);
        // With random 0.5, Range(5, 10) yields 10 and Range(6, 4) yields 8, and the last three
        // ranges fill the first three slots.
        var sample = rules.sample(settings, () -> 0.5);
        // Ranges 1 to 4 pack into the colour as 0x04010203, the fourth range in the top byte.
        assertEquals(new Sample(8, 9, -9, 0.5, 0.6, 0.7, 0x04010203, 10f, 8, 0.1f, 7, 3, true), sample);

        var top = rules.sample(ParticleSettings.DEFAULT, () -> 0.999);
        assertEquals(-1, top.argb());
        // Life reaches 40 at random 0.999 while 0 gives 20, so the top integer of the range is
        // reachable before rounding down.
        assertEquals(40, top.life());
        assertEquals(9.99f, top.scale(), 1e-5f);

        // The random source must return a number in [0, 1); 1.0, negatives and NaN throw.
        assertThrows(IllegalArgumentException.class, () -> rules.sample(ParticleSettings.DEFAULT, () -> 1.0));
        assertThrows(IllegalArgumentException.class, () -> rules.sample(ParticleSettings.DEFAULT, () -> -0.1));
        assertThrows(IllegalArgumentException.class, () -> rules.sample(ParticleSettings.DEFAULT, () -> Double.NaN));
    }
}
