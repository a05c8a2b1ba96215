/*
 * Tests the grinder controller, created with a setting from 1 to 100 000: strikeCost prices a hit
 * by target health, inputEnergy is an insert-only view of its store, active and sweepDue gate
 * sweeps with a rest period, and planSweep chooses strikes that commit later pays for.
 */
package net.calvolor.draconicnext.core.machine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.machine.GrinderController;
import net.calvolor.draconicnext.api.machine.GrinderController.Strike;
import org.junit.jupiter.api.Test;

class GrinderEngineTest {
    private static GrinderController grinder(long stored) {
        var grinder = CoreFactories.load().createGrinder(100);
        grinder.energy().insert(stored, false);
        return grinder;
    }

    @Test
    void loadedGrinderPricesStrikesPerHeart() {
        CoreFactory core = CoreFactories.load();
        var grinder = core.createGrinder(100);
        // The expected costs fit 200 plus 100 per started pair of health points: 20 → 10 pairs → 1
        // 200, 3 → 2 → 400, any tiny positive health → 1 → 300.
        assertEquals(1_200, grinder.strikeCost(20));
        assertEquals(400, grinder.strikeCost(3));
        assertEquals(300, grinder.strikeCost(Float.MIN_NORMAL));
        assertThrows(IllegalArgumentException.class, () -> grinder.strikeCost(0));
        assertThrows(IllegalArgumentException.class, () -> grinder.strikeCost(Float.NaN));
        assertThrows(IllegalArgumentException.class, () -> core.createGrinder(0));
        assertThrows(IllegalArgumentException.class, () -> core.createGrinder(100_001));
    }

    @Test
    void inputSideOnlyAcceptsEnergy() {
        var grinder = grinder(0);
        var input = grinder.inputEnergy();
        // An insert of 100 000 through the view is cut to 25 000, and extraction returns 0.
        assertEquals(25_000, input.insert(100_000, false));
        assertEquals(25_000, grinder.energy().amount());
        assertEquals(0, input.extract(1_000, false));
        assertEquals(25_000, input.amount());
        assertEquals(new EnergyLimits(400_000, 25_000, 0), input.limits());
        assertThrows(IllegalArgumentException.class, () -> input.extract(-1, false));
        // The view's limits cannot be reconfigured.
        assertThrows(UnsupportedOperationException.class, () -> input.configure(new EnergyLimits(10)));
    }

    @Test
    void activeAndSweepDueFollowPowerEnergyAndRest() {
        var empty = grinder(0);
        assertFalse(empty.active(false));
        assertFalse(empty.sweepDue(false));

        var grinder = grinder(1_000);
        assertTrue(grinder.active(false));
        assertFalse(grinder.active(true));
        assertFalse(grinder.sweepDue(true));
        assertTrue(grinder.sweepDue(false));

        grinder.endSweep(1);
        // After endSweep(1) the sweep stays not due for 30 calls; after endSweep(0) below, it
        // stays not due through five true calls and eighty false ones.
        for (int i = 0; i < 30; i++) assertFalse(grinder.sweepDue(false));
        assertTrue(grinder.sweepDue(false));

        grinder.endSweep(0);
        for (int i = 0; i < 5; i++) assertFalse(grinder.sweepDue(true));
        for (int i = 0; i < 80; i++) assertFalse(grinder.sweepDue(false));
        assertTrue(grinder.sweepDue(false));
        assertThrows(IllegalArgumentException.class, () -> grinder.endSweep(-1));
    }

    @Test
    void sweepTakesWeakestAffordableTargets() {
        var grinder = grinder(2_000);
        var plan = grinder.planSweep(
                new float[] {20, 2, 10, 4, 6, 8},
                new float[] {0, 0, 0, 20, 0, 0});
        // Targets are ordered by the sum of both arrays (2, 6, 8, 10, 20, 24) and taken while
        // affordable: 300 + 500 + 600 = 1 400, then 700 for index 2 and 1 200 for index 0 would
        // exceed 2 000, but 400 for index 3 fits, ending at 1 800. Costs depend only on the first
        // array, and the last field equals 20 plus four times the sum.
        assertEquals(List.of(
                new Strike(1, 300, 28),
                new Strike(4, 500, 44),
                new Strike(5, 600, 52),
                new Strike(3, 400, 116)), plan);
        assertEquals(2_000, grinder.energy().amount());

        var many = grinder(100_000).planSweep(new float[] {5, 5, 5, 5, 5}, new float[5]);
        // Five equal, affordable targets yield only four strikes, in index order.
        assertEquals(List.of(0, 1, 2, 3), many.stream().map(Strike::target).toList());
        // 299 is below the cheapest strike of 300, so the plan is empty.
        assertEquals(List.of(), grinder(299).planSweep(new float[] {1}, new float[] {0}));

        assertThrows(IllegalArgumentException.class, () -> grinder.planSweep(new float[2], new float[1]));
        assertThrows(IllegalArgumentException.class, () -> grinder.planSweep(new float[] {4}, new float[] {-1}));
        assertThrows(IllegalArgumentException.class, () -> grinder.planSweep(new float[] {4}, new float[] {Float.NaN}));
    }

    @Test
    void commitSpendsStrikeEnergyWithinStore() {
        var grinder = grinder(1_000);
        grinder.commit(new Strike(0, 600, 44));
        assertEquals(400, grinder.energy().amount());
        // A cost above the 400 left, or a negative cost, throws and leaves the store unchanged.
        assertThrows(IllegalArgumentException.class, () -> grinder.commit(new Strike(0, 401, 44)));
        assertThrows(IllegalArgumentException.class, () -> grinder.commit(new Strike(0, -1, 44)));
        assertEquals(400, grinder.energy().amount());
    }
}
