/*
 * Drives a reactor explosion plan from the loaded core factory against a small synthetic world.
 * Each test calls plan with a work slice until planning is done, then calls apply with a
 * blast-front distance and a budget. It collects every (x, y, z, effect) the plan emits through
 * the callback. The tests pin down one write per cell, the front and radius limits, nearest-first
 * order with settling last, which effect each block kind may get, independence from slice sizes,
 * and how impact fades with distance and cover.
 */
package net.calvolor.draconicnext.core.reactor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.reactor.ExplosionPlan;
import net.calvolor.draconicnext.api.reactor.ExplosionPlan.Effect;
import net.calvolor.draconicnext.api.reactor.ExplosionPlan.Impact;
import net.calvolor.draconicnext.api.reactor.ExplosionPlan.Kind;
import net.calvolor.draconicnext.api.reactor.ExplosionPlan.Spec;
import org.junit.jupiter.api.Test;

class ExplosionPlanTest {
    /**
     * Per-call budget for both plan and apply.
     */
    private static final int SLICE = 4096;
    private static final int RADIUS = 40;
    /**
     * Centred on block (0, 64, 0), as Write.distanceSq assumes; only changing the final long
     * component is shown to change the writes.
     */
    private static final Spec SPEC = new Spec(0, 64, 0, RADIUS, 12345L);

    /** Stone below y 70, two layers of sand, air above; a bedrock column, an obsidian wall and a wooden wall. */
    private static final class World implements ExplosionPlan.BlockProbe {
        /**
         * The x=5, z=5 column is checked first, so it stays IMMUNE at every height; the two walls
         * ignore y and beat the height layering below them.
         */
        @Override
        public Kind kind(int x, int y, int z) {
            if (x == 5 && z == 5) return Kind.IMMUNE;
            if (x == 28 && Math.abs(z) <= 4 || z == 28 && Math.abs(x) <= 4) return Kind.SOLID;
            if (y < 70) return Kind.SOLID;
            return y < 72 ? Kind.LOOSE : Kind.AIR;
        }

        /**
         * Follows the same case order as kind, so each cell's resistance agrees with its kind.
         */
        @Override
        public double resistance(int x, int y, int z) {
            if (x == 5 && z == 5) return 3_600_000;
            if (x == 28 && Math.abs(z) <= 4) return 1200;
            if (z == 28 && Math.abs(x) <= 4) return 3;
            if (y < 70) return 6;
            return y < 72 ? 0.5 : 0;
        }

        @Override
        public int minY() {
            return 0;
        }

        @Override
        public int maxY() {
            return 100;
        }
    }

    /**
     * front records the limit in force when apply emitted the write; writes() stores 0 because it
     * never checks it.
     */
    private record Write(int x, int y, int z, Effect effect, double front) {
        /**
         * Long arithmetic; e.g. (3, 68, 0) gives 9 + 16 + 0 = 25.
         */
        long distanceSq() {
            return (long) x * x + (long) (y - 64) * (y - 64) + (long) z * z;
        }
    }

    /**
     * The front is the full radius, so only applyBudget limits each call; a call returning less
     * than the budget ends the loop, and the plan must then report applied.
     */
    private static List<Write> writes(Spec spec, int planSlice, int applyBudget) {
        ExplosionPlan plan = CoreFactories.load().planReactorExplosion(spec, new World());
        while (!plan.plan(planSlice)) {
            // plan the next slice
        }
        List<Write> out = new ArrayList<>();
        while (plan.apply(spec.radius(), applyBudget, (x, y, z, e) -> out.add(new Write(x, y, z, e, 0))) >= applyBudget) {
            // apply the next slice
        }
        assertTrue(plan.applied());
        return out;
    }

    @Test
    void blastsCraterThroughCoreFactory() {
        CoreFactory core = CoreFactories.load();
        World world = new World();
        ExplosionPlan plan = core.planReactorExplosion(SPEC, world);
        assertEquals(RADIUS, plan.radius());
        // For radius 40 the first 4096 slice must not finish, so the sliced path is used.
        assertFalse(plan.plan(SLICE));
        while (!plan.planned()) {
            plan.plan(SLICE);
        }
        List<Write> out = new ArrayList<>();
        // max(2.5, 40 / 40.0) is 2.5 blocks per tick, so the front reaches 40 at age 16, the value
        // asserted below.
        double speed = Math.max(2.5, RADIUS / 40.0);
        int age = 0;
        while (!plan.applied() && age < 100) {
            double front = speed * ++age;
            // Keeps calling within one tick while a call spends the whole slice; the lambda
            // captures this tick's front.
            while (!plan.applied() && plan.apply(front, SLICE, (x, y, z, e) -> out.add(new Write(x, y, z, e, front))) >= SLICE) {
                // keep going inside the tick
            }
        }
        assertTrue(plan.applied());
        assertEquals(16, age);
        // An applied plan emits nothing more and returns 0.
        assertEquals(0, plan.apply(RADIUS, SLICE, (x, y, z, e) -> fail("written twice")));

        // cells catches duplicate coordinates; lastOrdered and lastDistanceSq track the previous
        // non-settling write. No write may touch the IMMUNE column or the x=28 wall.
        Map<List<Integer>, Effect> cells = new HashMap<>();
        int lastOrdered = -1;
        long lastDistanceSq = 0;
        Set<Effect> seen = new HashSet<>();
        for (int i = 0; i < out.size(); i++) {
            Write w = out.get(i);
            Kind kind = world.kind(w.x, w.y, w.z);
            seen.add(w.effect);
            assertNull(cells.put(List.of(w.x, w.y, w.z), w.effect), "one write per cell");
            assertNotEquals(Kind.IMMUNE, kind);
            assertFalse(w.x == 28 && Math.abs(w.z) <= 4, "obsidian outlasts the blast");
            assertTrue(w.distanceSq() <= RADIUS * RADIUS);
            assertTrue(w.distanceSq() <= w.front * w.front, "written ahead of the front");
            assertTrue(w.y >= 0 && w.y <= 100);
            // SETTLE only on loose blocks, EJECTA only in air, CLEAR on anything but air, every
            // other effect on solid blocks.
            switch (w.effect) {
                case SETTLE -> assertEquals(Kind.LOOSE, kind);
                case EJECTA -> assertEquals(Kind.AIR, kind);
                case CLEAR -> assertNotEquals(Kind.AIR, kind);
                default -> assertEquals(Kind.SOLID, kind);
            }
            // Non-settling writes must sit at consecutive indices from 0 with non-decreasing
            // distance, so all come before the first SETTLE.
            if (w.effect != Effect.SETTLE) {
                assertEquals(lastOrdered + 1, i, "settling comes last");
                assertTrue(w.distanceSq() >= lastDistanceSq, "nearest first");
                lastOrdered = i;
                lastDistanceSq = w.distanceSq();
            }
        }
        assertEquals(Set.of(Effect.values()), seen);
        // Within 12 blocks (144 = 12 squared) every non-air, non-immune cell must be CLEAR. That
        // includes the loose sand at y 70 and 71 directly above the centre.
        for (int dx = -12; dx <= 12; dx++) {
            for (int dy = -12; dy <= 12; dy++) {
                for (int dz = -12; dz <= 12; dz++) {
                    int x = dx, y = 64 + dy, z = dz;
                    Kind kind = world.kind(x, y, z);
                    if (dx * dx + dy * dy + dz * dz <= 144 && kind != Kind.AIR && kind != Kind.IMMUNE) {
                        assertEquals(Effect.CLEAR, cells.get(List.of(x, y, z)), x + "," + y + "," + z);
                    }
                }
            }
        }
    }

    @Test
    void emptyAndUnplannedPlansEmitNothing() {
        CoreFactory core = CoreFactories.load();
        // Radius 0 is planned and applied from the start, emits nothing and has no impact.
        ExplosionPlan none = core.planReactorExplosion(new Spec(0, 64, 0, 0, 1L), new World());
        assertTrue(none.planned());
        assertTrue(none.applied());
        assertEquals(0, none.apply(10, SLICE, (x, y, z, e) -> fail("radius 0 writes nothing")));
        assertEquals(Impact.NONE, none.impact(0.5, 64.5, 0.5));

        ExplosionPlan plan = core.planReactorExplosion(SPEC, new World());
        // Before planning ends, apply emits nothing, returns 0 and leaves the plan unapplied.
        assertFalse(plan.plan(SLICE));
        assertEquals(0, plan.apply(RADIUS, SLICE, (x, y, z, e) -> fail("applied before planning")));
        assertFalse(plan.applied());
        while (!plan.plan(SLICE)) {
            // plan the next slice
        }
        assertEquals(0, plan.apply(-1, SLICE, (x, y, z, e) -> fail("negative front")));
        assertEquals(0, plan.apply(Double.NaN, SLICE, (x, y, z, e) -> fail("NaN front")));
        // A front of 39 with unlimited budget emits no SETTLE and leaves the plan unapplied. The
        // call at 40 then emits only SETTLE writes, at least one.
        plan.apply(RADIUS - 1, Integer.MAX_VALUE, (x, y, z, e) -> assertNotEquals(Effect.SETTLE, e));
        assertFalse(plan.applied());
        List<Effect> settled = new ArrayList<>();
        plan.apply(RADIUS, Integer.MAX_VALUE, (x, y, z, e) -> settled.add(e));
        assertTrue(plan.applied());
        assertFalse(settled.isEmpty());
        assertEquals(List.of(Effect.SETTLE), settled.stream().distinct().toList());

        // A radius of 4096 is refused at creation.
        assertThrows(IllegalArgumentException.class,
                () -> core.planReactorExplosion(new Spec(0, 64, 0, 4096, 1L), new World()));
    }

    @Test
    void sameSpecGivesSameWritesWhateverTheSlices() {
        // Record equality compares coordinates, effects and order. These must match for 4096
        // slices, the smallest slices (plan 1, apply WRITE_COST) and unlimited ones.
        List<Write> reference = writes(SPEC, SLICE, SLICE);
        assertEquals(reference, writes(SPEC, 1, ExplosionPlan.WRITE_COST));
        assertEquals(reference, writes(SPEC, Integer.MAX_VALUE, Integer.MAX_VALUE));
        assertNotEquals(reference, writes(new Spec(0, 64, 0, RADIUS, 54321L), SLICE, SLICE));
    }

    @Test
    void impactFadesWithDistanceAndCover() {
        ExplosionPlan plan = CoreFactories.load().planReactorExplosion(SPEC, new World());
        // Block centres are x.5, so this is the blast centre.
        Impact centre = plan.impact(0.5, 64.5, 0.5);
        assertEquals(1.0, centre.exposure());
        assertEquals(200f, centre.damage());
        assertEquals(2.1666666666666665, centre.push(), 1e-12);
        assertEquals(600, centre.burnTicks());

        // 40 blocks from the centre, exactly the radius, already gives NONE.
        assertEquals(Impact.NONE, plan.impact(40.5, 64.5, 0.5));
        assertEquals(Impact.NONE, plan.impact(0.5, 64.5, -60.5));

        // This point and the next two are each sqrt(30² + 20²) ≈ 36.06 away: one open, one beyond
        // the z=28 wall, one beyond the x=28 wall. Exposure drops behind the first wall and
        // vanishes behind the second.
        Impact open = plan.impact(-29.5, 84.5, 0.5);
        assertEquals(0.09861218113400272, open.exposure(), 1e-12);
        assertEquals(0, open.burnTicks());
        Impact behindWood = plan.impact(0.5, 84.5, 30.5);
        assertEquals(0.07305370056523516, behindWood.exposure(), 1e-12);
        assertTrue(behindWood.damage() < open.damage() && behindWood.push() < open.push());
        assertEquals(Impact.NONE, plan.impact(30.5, 84.5, 0.5));
        // About 12.7 away, inside the stone, with the IMMUNE column on the straight line from the
        // centre.
        assertEquals(Impact.NONE, plan.impact(9.5, 64.5, 9.5));
    }
}
