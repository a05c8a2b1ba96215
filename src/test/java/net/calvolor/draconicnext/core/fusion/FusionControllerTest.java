/*
 * Runs a fusion controller through its phases. start enters CHARGING. Each tick takes every
 * injector's current charge and returns the phase plus an amount to drain from each injector. A
 * tick with every share met enters FUSING, draining runs for fusingTicks() until READY, and
 * complete or abort returns to IDLE. snapshot and restore carry the plan, phase and tick count
 * between controllers.
 */
package net.calvolor.draconicnext.core.fusion;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.fusion.FusionController;
import net.calvolor.draconicnext.api.fusion.FusionController.Phase;
import net.calvolor.draconicnext.api.fusion.FusionController.Step;
import net.calvolor.draconicnext.api.fusion.FusionPlan;
import net.calvolor.draconicnext.api.fusion.FusionState;

class FusionControllerTest {
    /**
     * 1000 energy split over 3 injectors. Its fusing time of 48 ticks matches
     * FusionRules.fusingTicks(0, 1).
     */
    private static final FusionPlan PLAN = new FusionPlan("x", 1000, 3, 0, 1);

    private final FusionController fusion = CoreFactories.load().createFusionController();

    @Test
    void fusionDrainsExactlyThePlannedEnergy() {
        FusionController controller = CoreFactories.load().createFusionController();
        controller.start(PLAN);
        // Exactly the shares: 334 + 333 + 333 = 1000, with the remainder going to the first
        // injector.
        long[] charges = {334, 333, 333};
        // This tick only switches to FUSING; the loop then counts the draining ticks.
        assertEquals(Phase.FUSING, controller.tick(charges).phase());
        int ticks = 0;
        Step step;
        do {
            step = controller.tick(charges);
            for (int i = 0; i < 3; i++) {
                charges[i] -= step.drain()[i];
            }
            ticks++;
        } while (step.phase() == Phase.FUSING);
        assertEquals(Phase.READY, step.phase());
        // The count includes the tick that returns READY. The charges end at zero, so the drains
        // add up to each share exactly.
        assertEquals(48, ticks);
        assertArrayEquals(new long[] {0, 0, 0}, charges);
        controller.complete();
        assertEquals(Phase.IDLE, controller.phase());
        assertNull(controller.plan());
    }

    @Test
    void chargingWaitsForEveryShare() {
        fusion.start(PLAN);
        assertEquals(334, fusion.share(0));
        assertEquals(333, fusion.share(2));
        assertEquals(48, fusion.fusingTicks());

        // One injector is a unit short of its 333 share, so the phase stays CHARGING and nothing
        // is drained.
        Step step = fusion.tick(new long[] {334, 333, 332});
        assertEquals(Phase.CHARGING, step.phase());
        assertArrayEquals(new long[3], step.drain());
        // Charging progress is each charge, capped at its share, summed over the total: (334 + 333
        // + 332) / 1000 = 0.999. A surplus counts only up to the share, hence 334 / 1000.
        assertEquals(0.999, fusion.progress(new long[] {334, 333, 332}), 1e-12);
        assertEquals(0.334, fusion.progress(new long[] {5000, 0, 0}), 1e-12);

        // Charges above the shares also start fusing. From then on progress measures fusing ticks
        // instead of charge, starting at 0.
        assertEquals(Phase.FUSING, fusion.tick(new long[] {500, 400, 333}).phase());
        assertEquals(0.0, fusion.progress(new long[] {500, 400, 333}));
        for (int i = 0; i < 24; i++) {
            fusion.tick(new long[] {500, 400, 333});
        }
        // 24 of 48 fusing ticks gives 0.5, whatever charges are passed.
        assertEquals(0.5, fusion.progress(new long[3]));
    }

    @Test
    void fusingDrainFollowsTheLineAndIsCappedByCharge() {
        fusion.start(new FusionPlan("x", 1000, 1, 0, 3));
        fusion.tick(new long[] {1000});
        // 1000 / 40 = 25 per tick. With only 10 charged the drain is cut to 10, and to 0 with
        // none.
        assertArrayEquals(new long[] {25}, fusion.tick(new long[] {1000}).drain());
        assertArrayEquals(new long[] {10}, fusion.tick(new long[] {10}).drain());
        assertArrayEquals(new long[] {0}, fusion.tick(new long[] {0}).drain());
        // Short drains still count, so three fusing ticks have passed.
        assertEquals(3, fusion.snapshot().ticks());

        FusionController big = CoreFactories.load().createFusionController();
        // Using the largest long as the energy checks that no per-tick amount overflows to a
        // negative value and that the drains still total exactly Long.MAX_VALUE.
        big.start(new FusionPlan("x", Long.MAX_VALUE, 1, 3, 3));
        long[] charge = {Long.MAX_VALUE};
        big.tick(charge);
        long drained = 0;
        Step step;
        do {
            step = big.tick(charge);
            assertTrue(step.drain()[0] >= 0);
            drained += step.drain()[0];
        } while (step.phase() == Phase.FUSING);
        assertEquals(Long.MAX_VALUE, drained);
    }

    @Test
    void lifecycleGuards() {
        // Idle ticks accept null and drain nothing.
        assertEquals(Phase.IDLE, fusion.tick(null).phase());
        assertEquals(0, fusion.tick(null).drain().length);
        assertEquals(0, fusion.fusingTicks());
        assertEquals(0.0, fusion.progress(null));
        // share and complete need a started plan. start needs an idle controller, and complete
        // needs a READY one.
        assertThrows(IllegalStateException.class, () -> fusion.share(0));
        assertThrows(IllegalStateException.class, fusion::complete);

        fusion.start(PLAN);
        assertThrows(IllegalStateException.class, () -> fusion.start(PLAN));
        assertThrows(IllegalStateException.class, fusion::complete);
        // Charges must match the injector count and be non-negative. Unlike an idle tick, a
        // charging tick refuses null.
        assertThrows(IllegalArgumentException.class, () -> fusion.tick(new long[2]));
        assertThrows(IllegalArgumentException.class, () -> fusion.tick(new long[] {1, -1, 1}));
        assertThrows(IllegalArgumentException.class, () -> fusion.progress(new long[4]));
        assertThrows(NullPointerException.class, () -> fusion.tick(null));
        // The refused calls leave the controller charging.
        assertEquals(Phase.CHARGING, fusion.phase());

        fusion.tick(new long[] {334, 333, 333});
        // abort works mid-fusion: it clears the plan and leaves a snapshot equal to the idle one,
        // after which a new start is accepted.
        fusion.abort();
        assertEquals(Phase.IDLE, fusion.phase());
        assertNull(fusion.plan());
        assertEquals(FusionState.IDLE, fusion.snapshot());
        fusion.start(PLAN);
        assertEquals(Phase.CHARGING, fusion.phase());
    }

    @Test
    void snapshotRestoresMidFusion() {
        fusion.start(PLAN);
        long[] charges = {334, 333, 333};
        // The first tick enters FUSING and the other ten advance it, so the snapshot records 10
        // ticks.
        for (int i = 0; i < 11; i++) {
            fusion.tick(charges);
        }
        FusionState saved = fusion.snapshot();
        assertEquals(new FusionState(PLAN, Phase.FUSING, 10), saved);

        FusionController loaded = CoreFactories.load().createFusionController();
        loaded.restore(saved);
        assertEquals(PLAN, loaded.plan());
        int left = 0;
        while (loaded.tick(charges).phase() == Phase.FUSING) {
            left++;
        }
        // 10 + 37 FUSING ticks, then the 48th tick returns READY.
        assertEquals(37, left);

        // Restoring READY at the full 48 ticks lets complete succeed, and restoring IDLE is
        // accepted afterwards.
        loaded.restore(new FusionState(PLAN, Phase.READY, 48));
        loaded.complete();
        loaded.restore(FusionState.IDLE);
        assertEquals(Phase.IDLE, loaded.phase());
    }

    @Test
    void restoreRejectsProgressOutsideTheFusingTime() {
        fusion.start(PLAN);
        FusionState before = fusion.snapshot();
        // A FUSING state must be below the fusing time, and a READY state must equal it, so 49, 47
        // and 49 are each refused.
        assertThrows(IllegalArgumentException.class,
                () -> fusion.restore(new FusionState(PLAN, Phase.FUSING, 49)));
        assertThrows(IllegalArgumentException.class,
                () -> fusion.restore(new FusionState(PLAN, Phase.READY, 47)));
        assertThrows(IllegalArgumentException.class,
                () -> fusion.restore(new FusionState(PLAN, Phase.READY, 49)));
        assertThrows(NullPointerException.class, () -> fusion.restore(null));
        // The failed restores leave the snapshot unchanged.
        assertEquals(before, fusion.snapshot());
    }
}
