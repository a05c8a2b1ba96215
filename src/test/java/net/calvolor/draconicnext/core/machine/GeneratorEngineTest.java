/*
 * Tests the generator controller: refuel loads fuel, tick burns it and returns the energy produced
 * that tick while heat rises or, with a true argument, falls, and snapshot and restore round-trip
 * a GeneratorState tied to the generator's fixed energy limits.
 */
package net.calvolor.draconicnext.core.machine;

import static org.junit.jupiter.api.Assertions.*;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.machine.GeneratorController;
import net.calvolor.draconicnext.api.machine.GeneratorState;
import org.junit.jupiter.api.Test;

class GeneratorEngineTest {
    /**
     * The generator's own store uses these limits; restore throws for a state with any other
     * limits.
     */
    private static final EnergyLimits LIMITS = new EnergyLimits(200_000, 0, 4_000);

    private static GeneratorController generator(int fuel, int heat, long stored) {
        var generator = CoreFactories.load().createGenerator();
        // Both fuel fields of the state get the same value here.
        generator.restore(new GeneratorState(2, fuel, fuel, heat, new EnergyState(stored, LIMITS)));
        return generator;
    }

    @Test
    void loadedGeneratorBurnsFuelAndWarmsUp() {
        CoreFactory core = CoreFactories.load();
        var generator = core.createGenerator();
        generator.refuel(1_600);
        long produced = 0;
        for (int i = 0; i < 10; i++) produced += generator.tick(false);
        // Ten ticks from cold burn 50 fuel (1 600 → 1 550) and bring heat to 250.
        assertEquals(665, produced);
        assertEquals(665, generator.energy().amount());
        assertEquals(250, generator.heat());
        assertEquals(1_550, generator.snapshot().fuelRemaining());
    }

    @Test
    void redstoneStopsBurningAndCoolsDown() {
        var generator = generator(100, 20, 0);
        assertFalse(generator.needsFuel(true));
        // With a true argument nothing burns and heat falls by 8 per tick, 20 → 12 → 4, then stops
        // at 0.
        assertEquals(0, generator.tick(true));
        assertEquals(12, generator.heat());
        assertEquals(0, generator.tick(true));
        assertEquals(4, generator.heat());
        assertEquals(0, generator.tick(true));
        assertEquals(0, generator.heat());
        assertEquals(100, generator.snapshot().fuelRemaining());
    }

    @Test
    void fuelIsRequestedOnlyWhenBurnedOutAndBelowNinetyPercent() {
        var generator = CoreFactories.load().createGenerator();
        assertTrue(generator.needsFuel(false));
        generator.refuel(3);
        assertFalse(generator.needsFuel(false));
        // Refueling while fuel remains throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> generator.refuel(5));
        // One tick burns all 3 units for 36 energy and heat 25, after which fuel is needed again.
        assertEquals(36, generator.tick(false));
        assertEquals(new GeneratorState(2, 0, 0, 25, new EnergyState(36, LIMITS)), generator.snapshot());
        assertTrue(generator.needsFuel(false));
        assertThrows(IllegalArgumentException.class, () -> generator.refuel(0));

        // 180 000 is 90 % of the 200 000 capacity, the point at which fuel stops being requested.
        assertFalse(generator(0, 0, 180_000).needsFuel(false));
        assertTrue(generator(0, 0, 179_999).needsFuel(false));
    }

    @Test
    void burnSlowsWhenNearlyFullAndHeatCaps() {
        var half = generator(10, 0, 150_000);
        // At 150 000 stored only 3 fuel burns, still giving 36.
        assertEquals(36, half.tick(false));
        assertEquals(7, half.snapshot().fuelRemaining());

        var nearlyFull = generator(10, 0, 199_990);
        // Only 10 fits, so one fuel is burned; once full, the next tick produces nothing and burns
        // none.
        assertEquals(10, nearlyFull.tick(false));
        assertEquals(200_000, nearlyFull.energy().amount());
        assertEquals(9, nearlyFull.snapshot().fuelRemaining());
        assertEquals(0, nearlyFull.tick(false));
        assertEquals(9, nearlyFull.snapshot().fuelRemaining());
        assertEquals(17, nearlyFull.heat());

        var hot = generator(10, 990, 0);
        // Heat caps at 1 000: from 990 the tick yields 119, and at the cap 120.
        assertEquals(119, hot.tick(false));
        assertEquals(1_000, hot.heat());
        assertEquals(120, hot.tick(false));
        assertEquals(1_000, hot.heat());
    }

    @Test
    void restoreRejectsForeignLimitsAndRoundTrips() {
        var generator = CoreFactories.load().createGenerator();
        // A store with single-argument limits differs from LIMITS, so restore rejects it.
        var foreign = new GeneratorState(2, 0, 0, 0, new EnergyState(0, new EnergyLimits(200_000)));
        assertThrows(IllegalArgumentException.class, () -> generator.restore(foreign));

        var saved = new GeneratorState(2, 40, 80, 300, new EnergyState(5_000, LIMITS));
        generator.restore(saved);
        assertEquals(saved, generator.snapshot());
        assertEquals(300, generator.heat());
        assertEquals(5_000, generator.energy().amount());
        assertFalse(generator.needsFuel(false));
    }
}
