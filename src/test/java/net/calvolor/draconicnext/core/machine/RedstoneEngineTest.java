/*
 * Tests the redstone rules: adjustPotentiometer steps a 0–15 level by one, down when the flag is
 * true, clamping at the ends and rejecting levels outside the range, and rainSensor is true only
 * when both inputs are.
 */
package net.calvolor.draconicnext.core.machine;

import static org.junit.jupiter.api.Assertions.*;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import org.junit.jupiter.api.Test;

class RedstoneEngineTest {
    @Test
    void loadedPotentiometerStepsWithinRedstoneRange() {
        CoreFactory core = CoreFactories.load();
        var rules = core.redstoneRules();
        assertEquals(8, rules.adjustPotentiometer(7, false));
        assertEquals(6, rules.adjustPotentiometer(7, true));
        // Raising at 15 and lowering at 0 leave the level unchanged.
        assertEquals(15, rules.adjustPotentiometer(15, false));
        assertEquals(0, rules.adjustPotentiometer(0, true));
        assertThrows(IllegalArgumentException.class, () -> rules.adjustPotentiometer(-1, false));
        assertThrows(IllegalArgumentException.class, () -> rules.adjustPotentiometer(16, true));
    }

    @Test
    void rainSensorNeedsRainInLevelAndHere() {
        var rules = CoreFactories.load().redstoneRules();
        assertTrue(rules.rainSensor(true, true));
        assertFalse(rules.rainSensor(true, false));
        assertFalse(rules.rainSensor(false, true));
        assertFalse(rules.rainSensor(false, false));
    }
}
