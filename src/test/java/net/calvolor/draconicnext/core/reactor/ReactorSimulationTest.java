/*
 * Exercises the reactor controller from the loaded core factory through charge, inject, tick,
 * extract and shutdown. Most tests restore a hand-built ReactorState to start from exact
 * conditions, tick once or a few times, and compare phase, snapshot fields, tick rates, stability
 * or signal levels with exact numbers. The helpers fix valid structure and the field and reservoir
 * capacities, so each test varies only what it checks.
 */
package net.calvolor.draconicnext.core.reactor;

import static org.junit.jupiter.api.Assertions.*;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.reactor.ReactorController;
import net.calvolor.draconicnext.api.reactor.ReactorController.Stability;
import net.calvolor.draconicnext.api.reactor.ReactorController.StructureLoss;
import net.calvolor.draconicnext.api.reactor.ReactorPhase;
import net.calvolor.draconicnext.api.reactor.ReactorSignal;
import net.calvolor.draconicnext.api.reactor.ReactorState;
import org.junit.jupiter.api.Test;

class ReactorSimulationTest {
    /**
     * Fuel capacity; exchange refuses to push fuel plus chaos past it.
     */
    private static final double FULL = ReactorController.FUEL_CAPACITY;
    /**
     * Field capacity for every built state; state() takes field as a fraction of it.
     */
    private static final double MAX_FIELD = 100_000_000;
    private static final long MAX_RESERVOIR = 100_000_000;

    /**
     * Both factors 1; generationBurnAndBackPressure shows the first scales generation and the
     * second scales fuel burn.
     */
    private static ReactorController reactor() {
        return CoreFactories.load().createReactor(1, 1);
    }

    /**
     * field is a 0..1 fraction, reservoir absolute; the ReactorState constructor validates the
     * values, as the last test shows.
     */
    private static ReactorState state(ReactorPhase phase, boolean failSafe, double fuel, double chaos,
            double temperature, double flux, double drive, double stress, double field, long reservoir) {
        return new ReactorState(ReactorState.SCHEMA, phase, true, failSafe, fuel, chaos, temperature, flux,
                drive, stress, field * MAX_FIELD, MAX_FIELD, reservoir, MAX_RESERVOIR);
    }

    private static ReactorController restored(ReactorState state) {
        ReactorController reactor = reactor();
        reactor.restore(state);
        return reactor;
    }

    /**
     * Full fuel, no chaos, drive 0.6, empty reservoir.
     */
    private static ReactorController running(double temperature, double flux, double stress, double field) {
        return restored(state(ReactorPhase.RUNNING, false, FULL, 0, temperature, flux, .6, stress, field, 0));
    }

    private static ReactorPhase phase(ReactorController reactor) {
        return reactor.snapshot().phase();
    }

    @Test
    void runsFullCycleThroughCoreFactory() {
        CoreFactory core = CoreFactories.load();
        ReactorController reactor = core.createReactor(1, 1);
        reactor.setStructureValid(true);
        // The tick counts and energy asserted below depend on this fuel amount.
        reactor.setFuel(10_368, 0);
        assertTrue(reactor.charge());
        int ticks = 0;
        // One million field units per tick until activation is allowed, which takes 423 ticks.
        while (!reactor.canActivate()) {
            reactor.inject(1_000_000, false);
            reactor.tick();
            ticks++;
        }
        assertEquals(423, ticks);
        assertTrue(reactor.activate());
        // 2,000 running ticks should end stable near 3,988.5 degrees, and extracting everything
        // yields exactly 55,334,095.
        for (int i = 0; i < 2_000; i++) {
            reactor.inject(1_000_000, false);
            reactor.tick();
        }
        assertEquals(ReactorPhase.RUNNING, phase(reactor));
        assertEquals(Stability.STABLE, reactor.stability());
        assertEquals(3_988.5, reactor.snapshot().temperature(), .1);
        assertEquals(55_334_095, reactor.extract(Long.MAX_VALUE, false));
        // COOLING first appears on tick 101 and COLD after 3,706 ticks, with max containment back
        // at 0.
        assertTrue(reactor.shutdown());
        assertEquals(ReactorPhase.STOPPING, phase(reactor));
        int coolingAt = 0;
        ticks = 0;
        while (phase(reactor) != ReactorPhase.COLD) {
            reactor.tick();
            ticks++;
            if (coolingAt == 0 && phase(reactor) == ReactorPhase.COOLING) coolingAt = ticks;
        }
        assertEquals(101, coolingAt);
        assertEquals(3_706, ticks);
        assertEquals(0, reactor.snapshot().maxContainment());
    }

    @Test
    void chargeAndActivateGuards() {
        assertThrows(IllegalArgumentException.class, () -> CoreFactories.load().createReactor(-1, 1));
        assertThrows(IllegalArgumentException.class, () -> CoreFactories.load().createReactor(1, Double.NaN));
        ReactorController reactor = reactor();
        // A fresh reactor is INVALID and cannot charge even with full fuel. Valid structure moves
        // it to COLD, where activate, stop and shutdown all fail.
        reactor.setFuel(FULL, 0);
        assertEquals(ReactorPhase.INVALID, phase(reactor));
        assertFalse(reactor.charge());
        reactor.setStructureValid(true);
        assertEquals(ReactorPhase.COLD, phase(reactor));
        assertFalse(reactor.activate());
        assertFalse(reactor.canStop());
        assertFalse(reactor.shutdown());
        // The charge threshold looks at fuel alone: 647.9 is refused despite 5,000 chaos, while
        // 648 with none charges.
        reactor.setFuel(647.9, 5_000);
        assertFalse(reactor.canCharge());
        reactor.setFuel(648, 0);
        assertTrue(reactor.charge());
        assertEquals(ReactorPhase.WARMING_UP, phase(reactor));
        // While WARMING_UP it can stop but not charge or activate. Shutdown here goes straight to
        // COOLING, and charge returns it to WARMING_UP.
        assertFalse(reactor.canCharge());
        assertFalse(reactor.canActivate());
        assertTrue(reactor.canStop());
        assertTrue(reactor.shutdown());
        assertEquals(ReactorPhase.COOLING, phase(reactor));
        assertFalse(reactor.canStop());
        assertTrue(reactor.charge());
        assertEquals(ReactorPhase.WARMING_UP, phase(reactor));

        // From WARMING_UP, 2,000 degrees and a 0.49 field fail until 0.01 of MAX_FIELD more is
        // injected. 1,999 degrees fails even with a full field, and no fuel with all chaos fails
        // at 2,500. From COOLING a 0.2 field suffices but 0.19 does not.
        ReactorController primed = restored(state(ReactorPhase.WARMING_UP, false, FULL, 0, 2_000, 0, .6, 0, .49, 0));
        assertFalse(primed.canActivate());
        primed.inject((long) (.01 * MAX_FIELD), false);
        assertTrue(primed.canActivate());
        assertFalse(restored(state(ReactorPhase.WARMING_UP, false, FULL, 0, 1_999, 0, .6, 0, 1, 0)).canActivate());
        assertFalse(restored(state(ReactorPhase.WARMING_UP, false, 0, FULL, 2_500, 0, .6, 0, 1, 0)).canActivate());
        assertTrue(restored(state(ReactorPhase.COOLING, false, FULL, 0, 2_000, 0, .6, 0, .2, 0)).canActivate());
        assertFalse(restored(state(ReactorPhase.COOLING, false, FULL, 0, 2_000, 0, .6, 0, .19, 0)).canActivate());
        // Same COOLING state, but with the last component (MAX_RESERVOIR in state()) set to 0, it
        // cannot activate.
        assertFalse(restored(new ReactorState(ReactorState.SCHEMA, ReactorPhase.COOLING, true, false, FULL, 0, 2_000,
                0, .6, 0, MAX_FIELD, MAX_FIELD, 0, 0)).canActivate());
    }

    @Test
    void primingHeatsOnlyWithAQuarterField() {
        ReactorController reactor = reactor();
        reactor.setStructureValid(true);
        reactor.setFuel(FULL, 0);
        reactor.charge();
        // With no field, a tick after charging leaves the temperature at 20.
        reactor.tick();
        assertEquals(20, reactor.snapshot().temperature(), 1e-9);
        // This injection makes the next tick add 1.25 degrees; the following tick, with no new
        // injection, ends below 21.25.
        reactor.inject((long) (.25 * FULL * 5_000), false);
        reactor.tick();
        assertEquals(21.25, reactor.snapshot().temperature(), 1e-9);
        reactor.tick();
        assertTrue(reactor.snapshot().temperature() < 21.25);

        // Warm-up heating stops at 2,500: 2,498 rises to 2,500 and stays there.
        ReactorController hot = restored(state(ReactorPhase.WARMING_UP, false, FULL, 0, 2_498, 0, .6, 0, 1, 0));
        hot.tick();
        assertEquals(2_500, hot.snapshot().temperature());
        hot.tick();
        assertEquals(2_500, hot.snapshot().temperature());
    }

    @Test
    void structureValidityMovesBetweenInvalidColdAndCooling() {
        // Losing structure while RUNNING gives INVALID with zero flux. Each INVALID tick then
        // loses 5% of containment (1.0 to 0.95 of MAX_FIELD). Valid again at 3,000 degrees, it
        // resumes as COOLING.
        ReactorController reactor = restored(state(ReactorPhase.RUNNING, false, FULL, 0, 3_000, .6, .6, 0, 1, 0));
        reactor.setStructureValid(false);
        assertEquals(ReactorPhase.INVALID, phase(reactor));
        assertEquals(0, reactor.snapshot().flux());
        reactor.tick();
        assertEquals(.95 * MAX_FIELD, reactor.snapshot().containment(), 1e-6);
        reactor.setStructureValid(true);
        assertEquals(ReactorPhase.COOLING, phase(reactor));

        // At 100 degrees, valid again from INVALID gives COLD, clearing stress and max
        // containment.
        ReactorController cool = restored(state(ReactorPhase.INVALID, false, FULL, 0, 100, 0, .6, .5, 1, 0));
        cool.setStructureValid(true);
        assertEquals(ReactorPhase.COLD, phase(cool));
        assertEquals(0, cool.snapshot().stress());
        assertEquals(0, cool.snapshot().maxContainment());
    }

    @Test
    void fuelChangesOnlyWhileOfflineAndExchangeKeepsTheChamberBounded() {
        ReactorController reactor = reactor();
        reactor.setStructureValid(true);
        // Rejects negative, NaN, and a pair whose sum overflows to infinity.
        assertThrows(IllegalArgumentException.class, () -> reactor.setFuel(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> reactor.setFuel(0, Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> reactor.setFuel(Double.MAX_VALUE, Double.MAX_VALUE));
        // exchange adds its first argument to fuel and removes its second from chaos. It fails for
        // negative or infinite fuel, for removing 501 of the 500 chaos, and when the total would
        // top FULL: 1,000 + (FULL - 1,499) + 500 = FULL + 1. Removing 500 + 1e-7 leaves chaos at 0
        // and fuel at FULL - 500.
        reactor.setFuel(1_000, 500);

        assertFalse(reactor.exchange(-1, 0));
        assertFalse(reactor.exchange(Double.POSITIVE_INFINITY, 0));
        assertFalse(reactor.exchange(0, 501));
        assertFalse(reactor.exchange(FULL - 1_499, 0));
        assertTrue(reactor.exchange(FULL - 1_500, 500 + 1e-7));
        assertEquals(FULL - 500, reactor.snapshot().fuel());
        assertEquals(0, reactor.snapshot().chaos());

        // Once charged, setFuel throws but exchange still works; a negative second argument adds
        // chaos.
        reactor.charge();
        assertThrows(IllegalStateException.class, () -> reactor.setFuel(1_000, 0));
        assertTrue(reactor.exchange(0, -100));
        assertEquals(100, reactor.snapshot().chaos());
    }

    @Test
    void injectAndExtractRespectPhaseAndRoom() {
        // A COLD reactor accepts no field.
        ReactorController cold = reactor();
        cold.setStructureValid(true);
        cold.setFuel(FULL, 0);
        assertEquals(0, cold.inject(1_000, false));

        // At half field only 50,000,000 fits. The simulated call reports it without changing
        // containment, the real call fills to MAX_FIELD, and more returns 0.
        ReactorController reactor = restored(state(ReactorPhase.COOLING, false, FULL, 0, 500, 0, .6, 0, .5, 5_000));
        assertEquals(0, reactor.inject(0, false));
        assertEquals(50_000_000, reactor.inject(60_000_000, true));
        assertEquals(50_000_000, reactor.snapshot().containment());
        assertEquals(50_000_000, reactor.inject(60_000_000, false));
        assertEquals(0, reactor.inject(1, false));
        assertEquals(MAX_FIELD, reactor.snapshot().containment());

        // A negative ask gives 0, and a simulated 3,000 leaves 5,000. An 8,000 ask returns only
        // the 5,000 held, then nothing.
        assertEquals(0, reactor.extract(-5, false));
        assertEquals(3_000, reactor.extract(3_000, true));
        assertEquals(5_000, reactor.snapshot().reservoir());
        assertEquals(5_000, reactor.extract(8_000, false));
        assertEquals(0, reactor.extract(8_000, false));
    }

    @Test
    void generationBurnAndBackPressure() {
        // One tick at 4,000 degrees, flux 0.6 and full field generates about 449,999.5 and burns
        // 0.0432 fuel, which reappears as chaos. The long reservoir receives 449,999, and the
        // temperature falls to about 3,998.923.
        ReactorController reactor = running(4_000, .6, 0, 1);
        ReactorController.Tick tick = reactor.tick();
        assertFalse(tick.containmentFailed());
        assertEquals(449_999.5, tick.rates().generation(), 1e-3);
        assertEquals(.0432, tick.rates().fuelBurn(), 1e-12);
        assertEquals(FULL - .0432, reactor.snapshot().fuel(), 1e-9);
        assertEquals(.0432, reactor.snapshot().chaos(), 1e-12);
        assertEquals(449_999, reactor.snapshot().reservoir());
        assertEquals(3_998.923_333, reactor.snapshot().temperature(), 1e-6);

        // With the reservoir at its cap, nothing is stored and the temperature rises to about
        // 4,000.267 instead.
        ReactorController full = restored(state(ReactorPhase.RUNNING, false, FULL, 0, 4_000, .6, .6, 0, 1,
                MAX_RESERVOIR));
        full.tick();
        assertEquals(MAX_RESERVOIR, full.snapshot().reservoir());
        assertEquals(4_000.267_333, full.snapshot().temperature(), 1e-6);

        // Factors (2, 0.5) double generation to about 899,999.5 and halve burn to 0.0216.
        ReactorController tuned = CoreFactories.load().createReactor(2, .5);
        tuned.restore(state(ReactorPhase.RUNNING, false, FULL, 0, 4_000, .6, .6, 0, 1, 0));
        ReactorController.Rates rates = tuned.tick().rates();
        assertEquals(899_999.5, rates.generation(), 1e-3);
        assertEquals(.0216, rates.fuelBurn(), 1e-12);

        // Half fuel and half chaos generate about 341,035.47 under the same conditions.
        ReactorController spent = restored(state(ReactorPhase.RUNNING, false, FULL / 2, FULL / 2, 4_000, .6, .6,
                0, 1, 0));
        assertEquals(341_035.47, spent.tick().rates().generation(), .01);
    }

    @Test
    void fluxFollowsDriveWithSustainAndRunaway() {
        // At 4,000 degrees flux holds at the 0.6 drive. At 1,150 it sags by 0.0075; at 8,500 it
        // climbs by 0.00375 and grades STRAINED.
        ReactorController steady = running(4_000, .6, 0, 1);
        steady.tick();
        assertEquals(.6, steady.snapshot().flux(), 1e-12);

        ReactorController lukewarm = running(1_150, .6, 0, 1);
        lukewarm.tick();
        assertEquals(.5925, lukewarm.snapshot().flux(), 1e-12);

        ReactorController runaway = running(8_500, .6, 0, 1);
        runaway.tick();
        assertEquals(.60375, runaway.snapshot().flux(), 1e-12);
        assertEquals(Stability.STRAINED, runaway.stability());

        // At 790 degrees, or with no fuel left, a running reactor moves to STOPPING.
        ReactorController flameOut = running(790, .6, 0, 1);
        flameOut.tick();
        assertEquals(ReactorPhase.STOPPING, phase(flameOut));

        ReactorController empty = restored(state(ReactorPhase.RUNNING, false, 0, FULL, 4_000, .6, .6, 0, 1, 0));
        empty.tick();
        assertEquals(ReactorPhase.STOPPING, phase(empty));
    }

    @Test
    void stoppingScramsThenCoolsToCold() {
        // STOPPING lowers flux from 0.021 to 0.0203 and stays; the next tick reaches zero flux and
        // COOLING.
        ReactorController reactor = restored(state(ReactorPhase.STOPPING, false, FULL, 0, 4_000, .021, .6, 0, 1,
                0));
        reactor.tick();
        assertEquals(ReactorPhase.STOPPING, phase(reactor));
        assertEquals(.0203, reactor.snapshot().flux(), 1e-12);
        reactor.tick();
        assertEquals(ReactorPhase.COOLING, phase(reactor));
        assertEquals(0, reactor.snapshot().flux());

        // At 100.05 degrees one COOLING tick gives COLD with containment emptied.
        ReactorController cooling = restored(state(ReactorPhase.COOLING, false, FULL, 0, 100.05, 0, .6, 0, 1, 0));
        cooling.tick();
        assertEquals(ReactorPhase.COLD, phase(cooling));
        assertEquals(0, cooling.snapshot().containment());
    }

    @Test
    void failSafeTripsAndLoadFollows() {
        // With fail-safe on, each state stops the reactor in one tick: stress 0.26, 8,600 degrees,
        // fuel at 2% with 98% chaos, or a 0.2 field. Fail-safe off keeps them RUNNING, and a 0.3
        // field does not trip.
        ReactorState[] trips = {
                state(ReactorPhase.RUNNING, true, FULL, 0, 4_000, .6, .6, .26, 1, 0),
                state(ReactorPhase.RUNNING, true, FULL, 0, 8_600, .6, .6, 0, 1, 0),
                state(ReactorPhase.RUNNING, true, FULL * .02, FULL * .98, 4_000, .6, .6, 0, 1, 0),
                state(ReactorPhase.RUNNING, true, FULL, 0, 4_000, .6, .6, 0, .2, 0),
        };
        for (ReactorState trip : trips) {
            ReactorController guarded = restored(trip);
            guarded.tick();
            assertEquals(ReactorPhase.STOPPING, phase(guarded), trip.toString());
            ReactorController bare = restored(trip);
            bare.setFailSafe(false);
            bare.tick();
            assertEquals(ReactorPhase.RUNNING, phase(bare), trip.toString());
        }
        ReactorController healthy = restored(state(ReactorPhase.RUNNING, true, FULL, 0, 4_000, .6, .6, 0, .3, 0));
        healthy.tick();
        assertEquals(ReactorPhase.RUNNING, phase(healthy));

        // With fail-safe on, a full reservoir holds flux at 0.45 despite drive 0.6; without it,
        // flux climbs by 0.00375. At 19/20 of capacity, flux 1.25 also holds despite drive 2.
        ReactorController full = restored(state(ReactorPhase.RUNNING, true, FULL, 0, 4_000, .45, .6, 0, 1,
                MAX_RESERVOIR));
        full.tick();
        assertEquals(.45, full.snapshot().flux(), 1e-12);
        ReactorController unguarded = restored(state(ReactorPhase.RUNNING, false, FULL, 0, 4_000, .45, .6, 0, 1,
                MAX_RESERVOIR));
        unguarded.tick();
        assertEquals(.45375, unguarded.snapshot().flux(), 1e-12);
        ReactorController nearlyFull = restored(state(ReactorPhase.RUNNING, true, FULL, 0, 4_000, 1.25, 2, 0, 1,
                MAX_RESERVOIR / 20 * 19));
        nearlyFull.tick();
        assertEquals(1.25, nearlyFull.snapshot().flux(), 1e-12);
    }

    @Test
    void stressWearsAndRecovers() {
        // Calm running sheds stress at 1/1,800 per tick, and stressChange reports the same.
        ReactorController calm = running(4_000, .6, .5, 1);
        ReactorController.Tick tick = calm.tick();
        assertEquals(.5 - 1 / 1_800.0, calm.snapshot().stress(), 1e-12);
        assertEquals(-1 / 1_800.0, tick.rates().stressChange(), 1e-12);

        // A 0.15 field at 4,500 degrees builds stress and grades STRAINED.
        ReactorController weak = running(4_500, .6, 0, .15);
        weak.tick();
        assertTrue(weak.snapshot().stress() > 0);
        assertEquals(Stability.STRAINED, weak.stability());

        // At 10,000 degrees, stress 0.999 hits 1 and the tick reports containmentFailed and enters
        // BEYOND_HOPE. Only that tick reports it; stability then reads FAILING.
        ReactorController doomed = running(10_000, .6, .999, 1);
        assertTrue(doomed.tick().containmentFailed());
        assertEquals(ReactorPhase.BEYOND_HOPE, phase(doomed));
        assertEquals(1, doomed.snapshot().stress());
        assertFalse(doomed.tick().containmentFailed());
        assertEquals(Stability.FAILING, doomed.stability());

        // The same failure occurs from COOLING.
        ReactorController coolingDoom = restored(state(ReactorPhase.COOLING, false, FULL, 0, 10_000, 0, .6, .999,
                1, 0));
        assertTrue(coolingDoom.tick().containmentFailed());
        assertEquals(ReactorPhase.BEYOND_HOPE, phase(coolingDoom));
    }

    @Test
    void beyondHopeIgnoresControls() {
        // After a containment failure, drive, structure, exchange, extract and shutdown have no
        // effect, and a second componentLost throws. Ticks still heat, 3,000 to 3,045 in one.
        ReactorController reactor = restored(state(ReactorPhase.RUNNING, false, FULL, 0, 3_000, .6, .6, 0, 1, 500));
        assertEquals(StructureLoss.CONTAINMENT_FAILURE, reactor.componentLost());
        reactor.setDrive(2);
        reactor.setStructureValid(true);
        assertEquals(ReactorPhase.BEYOND_HOPE, phase(reactor));
        assertEquals(.6, reactor.snapshot().drive());
        assertFalse(reactor.exchange(0, 0));
        assertEquals(0, reactor.extract(1, false));
        assertFalse(reactor.shutdown());
        assertThrows(IllegalStateException.class, reactor::componentLost);
        reactor.tick();
        assertEquals(3_045, reactor.snapshot().temperature(), 1e-9);
    }

    @Test
    void componentLossOutcomes() {
        // COLD with 1,000 fuel: radius 76, and the loss is SAFE, leaving INVALID with structure
        // invalid.
        ReactorController safe = reactor();
        safe.setStructureValid(true);
        safe.setFuel(1_000, 0);
        assertEquals(76, safe.explosionRadius(1));
        assertEquals(StructureLoss.SAFE, safe.componentLost());
        assertEquals(ReactorPhase.INVALID, phase(safe));
        assertFalse(safe.snapshot().structureValid());

        // COOLING below 800 degrees is SAFE, and 800 is a minor explosion. RUNNING at 700 or 2,499
        // is minor, leaving INVALID with zero flux and no failure next tick. RUNNING at 2,500
        // fails containment, reported by the first tick only.
        assertEquals(StructureLoss.SAFE, restored(
                state(ReactorPhase.COOLING, false, FULL, 0, 799, 0, .6, 0, 1, 0)).componentLost());
        ReactorController hot = restored(state(ReactorPhase.COOLING, false, FULL, 0, 800, 0, .6, 0, 1, 0));
        assertEquals(StructureLoss.MINOR_EXPLOSION, hot.componentLost());
        assertEquals(ReactorPhase.INVALID, phase(hot));

        assertEquals(StructureLoss.MINOR_EXPLOSION, running(700, .6, 0, 1).componentLost());
        ReactorController warm = running(2_499, .6, 0, 1);
        assertEquals(StructureLoss.MINOR_EXPLOSION, warm.componentLost());
        assertEquals(ReactorPhase.INVALID, phase(warm));
        assertEquals(0, warm.snapshot().flux());
        assertFalse(warm.tick().containmentFailed());

        ReactorController critical = running(2_500, .6, 0, 1);
        assertEquals(StructureLoss.CONTAINMENT_FAILURE, critical.componentLost());
        assertEquals(ReactorPhase.BEYOND_HOPE, phase(critical));
        assertTrue(critical.tick().containmentFailed());
        assertFalse(critical.tick().containmentFailed());
    }

    @Test
    void stabilityGrades() {
        // Stress 0, 0.01, 0.3 and 0.7 grade stable, strained, unstable and critical. 9,001 degrees
        // or a 0.29 field strain a healthy reactor, yet at 1,000 degrees an empty field counts as
        // stable.
        assertEquals(Stability.STABLE, running(4_000, .6, 0, 1).stability());
        assertEquals(Stability.STRAINED, running(4_000, .6, .01, 1).stability());
        assertEquals(Stability.STRAINED, running(9_001, .6, 0, 1).stability());
        assertEquals(Stability.STRAINED, running(4_000, .6, 0, .29).stability());
        assertEquals(Stability.STABLE, running(1_000, .6, 0, 0).stability());
        assertEquals(Stability.UNSTABLE, running(4_000, .6, .3, 1).stability());
        assertEquals(Stability.CRITICAL, running(4_000, .6, .7, 1).stability());
    }

    @Test
    void signalsMapFractionsToRedstone() {
        // Each signal and its _INV add to 15 in every case here. HEAT just above 2,400 reads 3,
        // and half containment or half stress reads 8. FUEL reads 5, which matches the one-third
        // chaos share rather than the fuel.
        ReactorController reactor = restored(state(ReactorPhase.RUNNING, false, FULL * 2 / 3, FULL / 3,
                Math.nextUp(2_400.0), .6, .6, .5, .5, MAX_RESERVOIR));
        assertEquals(3, reactor.signal(ReactorSignal.HEAT));
        assertEquals(12, reactor.signal(ReactorSignal.HEAT_INV));
        assertEquals(8, reactor.signal(ReactorSignal.CONTAINMENT));
        assertEquals(7, reactor.signal(ReactorSignal.CONTAINMENT_INV));
        assertEquals(15, reactor.signal(ReactorSignal.RESERVOIR));
        assertEquals(0, reactor.signal(ReactorSignal.RESERVOIR_INV));
        assertEquals(5, reactor.signal(ReactorSignal.FUEL));
        assertEquals(10, reactor.signal(ReactorSignal.FUEL_INV));
        assertEquals(8, reactor.signal(ReactorSignal.STRESS));
        assertEquals(7, reactor.signal(ReactorSignal.STRESS_INV));

        // A new reactor reads HEAT 1, no reservoir or fuel, and STRESS_INV 15; 20,000 degrees
        // reads HEAT 15.
        ReactorController cold = reactor();
        assertEquals(1, cold.signal(ReactorSignal.HEAT));
        assertEquals(0, cold.signal(ReactorSignal.RESERVOIR));
        assertEquals(0, cold.signal(ReactorSignal.FUEL));
        assertEquals(15, cold.signal(ReactorSignal.STRESS_INV));
        assertEquals(15, restored(state(ReactorPhase.COOLING, false, FULL, 0, 20_000, 0, .6, 0, 0, 0))
                .signal(ReactorSignal.HEAT));
    }

    @Test
    void explosionRadiusAndCoreDiameterScaleWithMass() {
        // A new reactor gives radius 24 and diameter 0.75. Full fuel gives 294 and 4, and full
        // chaos gives 354. A multiplier of 0 gives 0; negative, NaN or infinite ones throw.
        ReactorController reactor = reactor();
        assertEquals(24, reactor.explosionRadius(1));
        assertEquals(.75, reactor.coreDiameter(), 1e-12);
        reactor.setFuel(FULL, 0);
        assertEquals(294, reactor.explosionRadius(1));
        assertEquals(0, reactor.explosionRadius(0));
        assertEquals(4, reactor.coreDiameter(), 1e-12);
        reactor.setFuel(0, FULL);
        assertEquals(354, reactor.explosionRadius(1));
        // Tries to add another FULL of chaos; the radius stays 354.
        reactor.exchange(0, -FULL);
        assertEquals(354, reactor.explosionRadius(1));
        assertThrows(IllegalArgumentException.class, () -> reactor.explosionRadius(-1));
        assertThrows(IllegalArgumentException.class, () -> reactor.explosionRadius(Double.NaN));
        assertThrows(IllegalArgumentException.class, () -> reactor.explosionRadius(Double.POSITIVE_INFINITY));

        // At 12,020 degrees the diameter grows from 4 to 4.65.
        ReactorController hot = restored(state(ReactorPhase.COOLING, false, FULL, 0, 12_020, 0, .6, 0, 0, 0));
        assertEquals(4.65, hot.coreDiameter(), 1e-12);
    }

    @Test
    void driveIsClampedAndMustBeANumber() {
        // setDrive clamps to [0, MAX_DRIVE]; NaN throws.
        ReactorController reactor = reactor();
        reactor.setDrive(5);
        assertEquals(ReactorState.MAX_DRIVE, reactor.snapshot().drive());
        reactor.setDrive(-1);
        assertEquals(0, reactor.snapshot().drive());
        assertThrows(IllegalArgumentException.class, () -> reactor.setDrive(Double.NaN));
    }

    @Test
    void snapshotRestoresExactlyAndStatesAreValidated() {
        // Restore reproduces the saved snapshot exactly after 50 further ticks, fail-safe flag
        // included.
        ReactorController reactor = running(4_000, .5, .1, .8);
        reactor.setFailSafe(true);
        reactor.tick();
        ReactorState saved = reactor.snapshot();
        for (int i = 0; i < 50; i++) reactor.tick();
        assertNotEquals(saved, reactor.snapshot());
        reactor.restore(saved);
        assertEquals(saved, reactor.snapshot());
        assertTrue(reactor.snapshot().failSafe());

        // Restoring a pre-loss snapshot after componentLost cancels the pending failure.
        ReactorController failing = running(3_000, .6, 0, 1);
        ReactorState before = failing.snapshot();
        failing.componentLost();
        failing.restore(before);
        assertFalse(failing.tick().containmentFailed());
        assertEquals(ReactorPhase.RUNNING, phase(failing));

        // Null restore throws. The constructor rejects LEGACY_SCHEMA, RUNNING with neither fuel
        // nor chaos, drive 2.5, stress or field 1.5, and a reservoir over capacity.
        assertThrows(NullPointerException.class, () -> failing.restore(null));
        assertThrows(IllegalArgumentException.class, () -> new ReactorState(ReactorState.LEGACY_SCHEMA,
                ReactorPhase.COLD, true, false, 0, 0, 20, 0, .6, 0, 0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> state(ReactorPhase.RUNNING, false, 0, 0, 4_000, .6, .6,
                0, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> state(ReactorPhase.COLD, false, FULL, 0, 20, 0, 2.5, 0,
                0, 0));
        assertThrows(IllegalArgumentException.class, () -> state(ReactorPhase.COLD, false, FULL, 0, 20, 0, .6, 1.5,
                0, 0));
        assertThrows(IllegalArgumentException.class, () -> state(ReactorPhase.COLD, false, FULL, 0, 20, 0, .6, 0,
                1.5, 0));
        assertThrows(IllegalArgumentException.class, () -> state(ReactorPhase.COLD, false, FULL, 0, 20, 0, .6, 0, 0,
                MAX_RESERVOIR + 1));
    }
}
