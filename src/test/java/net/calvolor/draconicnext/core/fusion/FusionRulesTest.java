/*
 * Checks fusion rules taken from the factory: whether a point lies in an injector's focus cone,
 * how an energy total splits into shares, intake rates, fusing time from two levels, and the
 * comparator signal for each fusion phase. Arguments out of range throw IllegalArgumentException.
 */
package net.calvolor.draconicnext.core.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.fusion.FusionController.Phase;
import net.calvolor.draconicnext.api.fusion.FusionRules;

class FusionRulesTest {
    private final FusionRules rules = CoreFactories.load().fusionRules();

    @Test
    void injectorFocusThroughFactory() {
        FusionRules fusion = CoreFactories.load().fusionRules();
        assertTrue(fusion.inFocus(0, 6, 2, 2));
        assertFalse(fusion.inFocus(0, 7, 0, 0));
    }

    @Test
    void focusConeAndReachLimits() {
        // With a first argument of 3, the second must be at least 2. The largest second arguments
        // accepted for 0, 1, 2 and 3 are 6, 9, 12 and 16, and maxReach() is the largest of these.
        assertFalse(rules.inFocus(3, 1, 0, 0));
        assertTrue(rules.inFocus(3, 2, 0, 0));
        assertTrue(rules.inFocus(3, 16, 5, -5));
        assertFalse(rules.inFocus(3, 17, 0, 0));
        assertTrue(rules.inFocus(1, 9, 0, 0));
        assertFalse(rules.inFocus(1, 10, 0, 0));
        assertTrue(rules.inFocus(2, 12, 0, 0));
        assertFalse(rules.inFocus(2, 13, 0, 0));
        assertEquals(16, rules.maxReach());

        // At a second argument of 4, each of the last two offsets may be up to ±2 but not 3.
        assertTrue(rules.inFocus(0, 4, -2, 2));
        assertFalse(rules.inFocus(0, 4, 3, 0));
        assertFalse(rules.inFocus(0, 4, 0, -3));
        // Math.abs(Integer.MIN_VALUE) is still negative, so these cases make sure such offsets are
        // refused rather than passing a width check.
        assertFalse(rules.inFocus(0, 4, Integer.MIN_VALUE, 0));
        assertFalse(rules.inFocus(0, 4, 0, Integer.MIN_VALUE));

        // Only first arguments 0 to 3 are accepted, and coneHalfWidth refuses a negative argument.
        assertThrows(IllegalArgumentException.class, () -> rules.inFocus(4, 3, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> rules.inFocus(-1, 3, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> rules.coneHalfWidth(-1));
    }

    @Test
    void energySharesAndIntake() {
        // 10 over 3 gives 4, 3, 3, with the remainder going to the lowest index.
        assertEquals(4, rules.share(10, 3, 0));
        assertEquals(3, rules.share(10, 3, 1));
        assertEquals(3, rules.share(10, 3, 2));
        long total = 0;
        // 64 shares of Long.MAX_VALUE must add back to it exactly, so no share may overflow or
        // lose a unit.
        for (int i = 0; i < 64; i++) {
            total += rules.share(Long.MAX_VALUE, 64, i);
        }
        assertEquals(Long.MAX_VALUE, total);
        assertEquals(0, rules.share(0, 2, 1));

        // The index must lie within the count, the count must be positive, and the total must not
        // be negative.
        assertThrows(IllegalArgumentException.class, () -> rules.share(10, 3, 3));
        assertThrows(IllegalArgumentException.class, () -> rules.share(10, 3, -1));
        assertThrows(IllegalArgumentException.class, () -> rules.share(10, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> rules.share(-1, 1, 0));

        // Only levels 0 to 3 have an intake rate.
        assertEquals(4_000, rules.intakeRate(0));
        assertEquals(864_000, rules.intakeRate(3));
        assertThrows(IllegalArgumentException.class, () -> rules.intakeRate(4));
    }

    @Test
    void fusingTimeShrinksWithHeadroomToTheFloor() {
        // Equal arguments give 60, 90 and 160 ticks for 0, 1 and 3. One step of headroom takes 80%
        // (60 to 48, 90 to 72), and (0, 3) gives 40, two thirds of 60.
        assertEquals(60, rules.fusingTicks(0, 0));
        assertEquals(48, rules.fusingTicks(0, 1));
        assertEquals(40, rules.fusingTicks(0, 3));
        assertEquals(90, rules.fusingTicks(1, 1));
        assertEquals(72, rules.fusingTicks(1, 2));
        assertEquals(96, rules.fusingTicks(2, 3));
        assertEquals(160, rules.fusingTicks(3, 3));
        // The second argument may not be below the first or above 3, and the first may not be
        // negative.
        assertThrows(IllegalArgumentException.class, () -> rules.fusingTicks(2, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.fusingTicks(0, 4));
        assertThrows(IllegalArgumentException.class, () -> rules.fusingTicks(-1, 0));
    }

    @Test
    void comparatorBandsPerPhase() {
        // In IDLE the third flag gives 15; otherwise the fourth flag picks 1 or 0.
        assertEquals(1, rules.comparator(Phase.IDLE, 0, false, true));
        assertEquals(0, rules.comparator(Phase.IDLE, 0, false, false));
        assertEquals(15, rules.comparator(Phase.IDLE, 0, true, true));
        // CHARGING maps progress 0, 0.5 and 1 to 2, 5 and 8, and clamps negative progress to 2.
        assertEquals(2, rules.comparator(Phase.CHARGING, 0, false, false));
        assertEquals(5, rules.comparator(Phase.CHARGING, 0.5, false, false));
        assertEquals(8, rules.comparator(Phase.CHARGING, 1, false, false));
        assertEquals(2, rules.comparator(Phase.CHARGING, -3, false, false));
        // FUSING with NaN progress gives 9, and progress of 1 or more gives 14. READY gives 14
        // even with the third flag set, which gave 15 in IDLE.
        assertEquals(9, rules.comparator(Phase.FUSING, Double.NaN, false, false));
        assertEquals(14, rules.comparator(Phase.FUSING, 1, false, false));
        assertEquals(14, rules.comparator(Phase.FUSING, 7, false, false));
        assertEquals(14, rules.comparator(Phase.READY, 0, true, false));
    }
}
