/*
 * Covers the energy core controller: the IDLE to FORMING to ONLINE phases driven by activate, tick
 * and deactivate, the tier's limits, bandwidth and block layout, where stabilisers may stand, the
 * rings around a position, the 0 to 15 signal, and snapshot and restore. Stabiliser worlds are
 * maps from offsets relative to the core to a StabilizerKind, and locate reads a missing offset as
 * NONE.
 */
package net.calvolor.draconicnext.core.energy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;
import net.calvolor.draconicnext.api.energy.EnergyCoreController.Axis;
import net.calvolor.draconicnext.api.energy.EnergyCoreController.Event;
import net.calvolor.draconicnext.api.energy.EnergyCoreController.Material;
import net.calvolor.draconicnext.api.energy.EnergyCoreController.Phase;
import net.calvolor.draconicnext.api.energy.EnergyCoreController.StabilizerAnchor;
import net.calvolor.draconicnext.api.energy.EnergyCoreController.StabilizerKind;
import net.calvolor.draconicnext.api.energy.EnergyCoreController.StabilizerRule;
import net.calvolor.draconicnext.api.energy.EnergyCoreState;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;

class EnergyCoreTest {
    private final CoreFactory core = CoreFactories.load();

    private static GridPosition p(int x, int y, int z) {
        return new GridPosition(x, y, z);
    }

    private static List<StabilizerAnchor> locate(EnergyCoreController controller, Map<GridPosition, StabilizerKind> world) {
        // Uses the map as the offset lookup for locateStabilizers, with NONE for any offset not in
        // the map.
        return controller.locateStabilizers(offset -> world.getOrDefault(offset, StabilizerKind.NONE));
    }

    /**
     * Puts first at plus and minus distance on axis a and second at plus and minus distance on
     * axis b. When a and b are the same axis, second overwrites first.
     */
    private static Map<GridPosition, StabilizerKind> onAxes(int distance, StabilizerKind first, Axis a,
            StabilizerKind second, Axis b) {
        Map<GridPosition, StabilizerKind> world = new HashMap<>();
        for (int sign : new int[]{1, -1}) {
            world.put(offset(a, sign * distance), first);
            world.put(offset(b, sign * distance), second);
        }
        return world;
    }

    /**
     * Offset of d blocks along one axis from the core.
     */
    private static GridPosition offset(Axis axis, int d) {
        return switch (axis) {
            case X -> p(d, 0, 0);
            case Y -> p(0, d, 0);
            case Z -> p(0, 0, d);
        };
    }

    @Test
    void coreFormsAfterFortyTicks() {
        EnergyCoreController energyCore = CoreFactories.load().createEnergyCore(1, false);
        // activate(false) is refused and the core stays IDLE; activate(true) starts forming.
        assertFalse(energyCore.activate(false));
        assertEquals(Phase.IDLE, energyCore.phase());
        assertTrue(energyCore.activate(true));
        for (int i = 0; i < 39; i++) assertEquals(Event.NONE, energyCore.tick(true));
        assertEquals(Phase.FORMING, energyCore.phase());
        // Progress is forming ticks out of 40, so 39 ticks give 0.975 and the 40th tick returns
        // FORMED with progress 1.0.
        assertEquals(0.975, energyCore.formingProgress(), 1e-9);
        assertEquals(Event.FORMED, energyCore.tick(true));
        assertTrue(energyCore.active());
        assertEquals(1.0, energyCore.formingProgress());
    }

    @Test
    void formingAbortsWhenStructureBreaks() {
        EnergyCoreController energyCore = core.createEnergyCore(1, false);
        energyCore.activate(true);
        for (int i = 0; i < 20; i++) energyCore.tick(true);
        // A second activate while already forming is refused.
        assertFalse(energyCore.activate(true));
        // A tick with the structure check false during forming returns NONE, drops back to IDLE
        // and resets the progress to 0.
        assertEquals(Event.NONE, energyCore.tick(false));
        assertEquals(Phase.IDLE, energyCore.phase());
        assertEquals(0.0, energyCore.formingProgress());

        assertTrue(energyCore.activate(true));
        for (int i = 0; i < 39; i++) energyCore.tick(true);
        assertEquals(Phase.FORMING, energyCore.phase());
        assertEquals(Event.FORMED, energyCore.tick(true));
        // Once online, further ticks return NONE and activate is refused until deactivate brings
        // the core back to IDLE with zero progress.
        assertEquals(Event.NONE, energyCore.tick(true));
        assertFalse(energyCore.activate(true));

        energyCore.deactivate();
        assertEquals(Phase.IDLE, energyCore.phase());
        assertEquals(0.0, energyCore.formingProgress());
    }

    @Test
    void tierSetsCapacityAndBandwidth() {
        // Tier 1 holds 30,000,000 with 150,000 each way. Tier 8 capacity is Long.MAX_VALUE, and
        // both shown pairs match capacity divided by 200: 30,000,000 gives 150,000 and
        // Long.MAX_VALUE gives 46,116,860,184,273,879.
        assertEquals(new EnergyLimits(30_000_000L, 150_000L, 150_000L), core.createEnergyCore(1, false).energy().limits());
        EnergyCoreController top = core.createEnergyCore(8, false);
        assertEquals(Long.MAX_VALUE, top.energy().limits().capacity());
        assertEquals(46_116_860_184_273_879L, top.bandwidth());
        // Only tiers 1 to 8 are accepted.
        assertThrows(IllegalArgumentException.class, () -> core.createEnergyCore(0, false));
        assertThrows(IllegalArgumentException.class, () -> core.createEnergyCore(9, false));
    }

    @Test
    void bandwidthIsSpentPerTickAndRefilledByTick() {
        EnergyCoreController energyCore = core.createEnergyCore(1, false);
        EnergyStore store = energyCore.energy();
        // Inserts in one tick share the 150,000 budget. Once it is spent, even a simulated insert
        // of 1 returns 0 until the next tick refills it.
        assertEquals(150_000L, store.insert(Long.MAX_VALUE, false));
        assertEquals(0, store.insert(1, true));
        assertEquals(0, store.insert(1, false));
        energyCore.tick(true);

        // Running the rollback point undoes the second insert and also returns its share of the
        // budget, so the same 150,000 can be inserted again.
        Runnable rollback = store.rollbackPoint();
        assertEquals(150_000L, store.insert(Long.MAX_VALUE, false));
        rollback.run();
        assertEquals(150_000L, store.amount());
        assertEquals(150_000L, store.insert(Long.MAX_VALUE, false));
        // Extraction has its own 150,000 budget: after inserting 150,000 in this tick, extracts of
        // 100,000 and then 50,000 succeed and the next gets nothing, although 300,000 is stored.
        assertEquals(100_000L, store.extract(100_000L, false));
        assertEquals(50_000L, store.extract(Long.MAX_VALUE, false));
        assertEquals(0, store.extract(1, false));

        EnergyStore source = core.createEnergyStore(new EnergyLimits(1_000_000L));
        source.restore(new EnergyState(1_000_000L, source.limits()));
        // With the insert budget spent, a transfer into the core moves nothing; after the next
        // tick it takes 150,000 and the source drops to 850,000.
        assertEquals(0, core.transferEnergy(source, store, 1_000_000L));
        energyCore.tick(true);
        assertEquals(150_000L, core.transferEnergy(source, store, 1_000_000L));
        assertEquals(850_000L, source.amount());
    }

    @Test
    void tierChangesOnlyWhileIdleAndWhenEnergyFits() {
        EnergyCoreController energyCore = core.createEnergyCore(2, false);
        energyCore.energy().restore(new EnergyState(30_000_001L, energyCore.energy().limits()));
        // Tier 2 holding 30,000,001 cannot drop to tier 1, whose capacity is 30,000,000. At
        // exactly 30,000,000 it can, and the amount is kept.
        assertFalse(energyCore.selectTier(1));
        assertEquals(2, energyCore.tier());
        energyCore.energy().restore(new EnergyState(30_000_000L, energyCore.energy().limits()));
        assertTrue(energyCore.selectTier(1));
        assertEquals(1, energyCore.tier());
        assertEquals(30_000_000L, energyCore.energy().limits().capacity());
        assertEquals(30_000_000L, energyCore.energy().amount());
        assertEquals(0, energyCore.structure().size());

        // Tier 3 needs 26 blocks and has 9,000,000 bandwidth.
        assertTrue(energyCore.selectTier(3));
        assertEquals(26, energyCore.structure().size());
        assertEquals(9_000_000L, energyCore.bandwidth());
        energyCore.activate(true);
        // Once activated, tier changes are refused and the tier stays at 3.
        assertFalse(energyCore.selectTier(4));
        assertEquals(3, energyCore.tier());
    }

    @Test
    void layoutsGrowPerTier() {
        int[] counts = new int[8];
        int[] extents = new int[8];
        for (int tier = 1; tier <= 8; tier++) {
            EnergyCoreController energyCore = core.createEnergyCore(tier, false);
            counts[tier - 1] = energyCore.structure().size();
            extents[tier - 1] = energyCore.extent();
        }
        // Block counts and extents for tiers 1 to 8: tier 1 needs no blocks and has extent 0.
        assertArrayEquals(new int[]{0, 6, 26, 80, 170, 328, 538, 1164}, counts);
        assertArrayEquals(new int[]{0, 1, 1, 2, 3, 4, 5, 6}, extents);

        Set<GridPosition> faces = new HashSet<>();
        for (EnergyCoreController.Requirement r : core.createEnergyCore(2, false).structure()) {
            assertEquals(Material.DRACONIUM, r.material());
            faces.add(r.offset());
        }
        // Tier 2 is the six face neighbours of the centre, all DRACONIUM.
        assertEquals(Set.of(p(1, 0, 0), p(-1, 0, 0), p(0, 1, 0), p(0, -1, 0), p(0, 0, 1), p(0, 0, -1)), faces);

        // Tier 4 splits its 80 blocks into 26 REDSTONE and 54 DRACONIUM.
        assertEquals(Map.of(Material.REDSTONE, 26, Material.DRACONIUM, 54), materials(core.createEnergyCore(4, false)));
        assertEquals(Map.of(Material.DRACONIUM, 786, Material.AWAKENED, 378), materials(core.createEnergyCore(8, false)));
        // Both tier 8 layouts have 1,164 blocks. Passing true moves 294 of them from DRACONIUM to
        // AWAKENED: 786 and 378 become 492 and 672.
        assertEquals(Map.of(Material.DRACONIUM, 492, Material.AWAKENED, 672), materials(core.createEnergyCore(8, true)));

        EnergyCoreController four = core.createEnergyCore(4, false);
        // Tier 4 has a shell radius of the square root of 6 and a pylon reach of 17.
        assertEquals(Math.sqrt(6), four.shellRadius(), 1e-12);
        assertEquals(17, four.pylonReach());
    }

    /**
     * Counts the structure's blocks per material.
     */
    private static Map<Material, Integer> materials(EnergyCoreController controller) {
        Map<Material, Integer> counts = new EnumMap<>(Material.class);
        for (EnergyCoreController.Requirement r : controller.structure()) counts.merge(r.material(), 1, Integer::sum);
        return counts;
    }

    @Test
    void stabilizerRuleFollowsExtentAndTier() {
        // In all three rules the last two numbers stay 8 apart, and the flag is true only for tier
        // 6, the tier that accepts only large stabilisers further down.
        assertEquals(new StabilizerRule(4, false, 2, 10), core.createEnergyCore(1, false).stabilizerRule());
        assertEquals(new StabilizerRule(4, false, 5, 13), core.createEnergyCore(5, false).stabilizerRule());
        assertEquals(new StabilizerRule(4, true, 6, 14), core.createEnergyCore(6, false).stabilizerRule());
    }

    @Test
    void locateStabilizersNeedsTwoAxesAtOneDistance() {
        EnergyCoreController energyCore = core.createEnergyCore(2, false);
        StabilizerKind single = StabilizerKind.SINGLE;
        // Tier 2 accepts four single stabilisers on two axes at distance 3 or 11, one anchor per
        // stabiliser, each with the axis it sits on. At distance 12 it finds none.
        assertEquals(List.of(new StabilizerAnchor(p(3, 0, 0), Axis.X), new StabilizerAnchor(p(-3, 0, 0), Axis.X),
                        new StabilizerAnchor(p(0, 0, 3), Axis.Z), new StabilizerAnchor(p(0, 0, -3), Axis.Z)),
                locate(energyCore, onAxes(3, single, Axis.X, single, Axis.Z)));
        assertEquals(List.of(new StabilizerAnchor(p(0, 0, 11), Axis.Z), new StabilizerAnchor(p(0, 0, -11), Axis.Z),
                        new StabilizerAnchor(p(0, 11, 0), Axis.Y), new StabilizerAnchor(p(0, -11, 0), Axis.Y)),
                locate(energyCore, onAxes(11, single, Axis.Z, single, Axis.Y)));
        assertEquals(List.of(), locate(energyCore, onAxes(12, single, Axis.X, single, Axis.Z)));

        // X at 4 with Z at 5 uses two different distances and gives no result; adding Y at 4 pairs
        // X with Y, and the third anchor is on Y.
        Map<GridPosition, StabilizerKind> uneven = onAxes(4, single, Axis.X, single, Axis.X);
        uneven.putAll(Map.of(p(0, 0, 5), single, p(0, 0, -5), single));
        assertEquals(List.of(), locate(energyCore, uneven));
        uneven.putAll(Map.of(p(0, 4, 0), single, p(0, -4, 0), single));
        assertEquals(Axis.Y, locate(energyCore, uneven).get(2).axis());

        Map<GridPosition, StabilizerKind> blocked = onAxes(5, single, Axis.X, single, Axis.Z);
        // A MEMBER block at (0, 0, -4) lies between the core and the stabiliser at (0, 0, -5), and
        // the whole result is empty.
        blocked.put(p(0, 0, -4), StabilizerKind.MEMBER);
        assertEquals(List.of(), locate(energyCore, blocked));

        EnergyCoreController large = core.createEnergyCore(6, false);
        // Tier 6 ignores single stabilisers. It needs LARGE_X stabilisers on the X axis and
        // LARGE_Z on the Z axis, and the swapped kinds are refused.
        assertEquals(List.of(), locate(large, onAxes(6, single, Axis.X, single, Axis.Z)));
        assertEquals(List.of(), locate(large, onAxes(6, StabilizerKind.LARGE_Z, Axis.X,
                StabilizerKind.LARGE_X, Axis.Z)));
        assertEquals(4, locate(large, onAxes(6, StabilizerKind.LARGE_X, Axis.X,
                StabilizerKind.LARGE_Z, Axis.Z)).size());
    }

    @Test
    void ringsSurroundTheCentreSquareToTheAxis() {
        GridPosition centre = p(10, 20, 30);
        // A ring is the 8 positions around the centre in the plane across the given axis: within 1
        // on the other two coordinates, not including the centre.
        List<GridPosition> ringY = EnergyCoreController.ring(centre, Axis.Y);
        assertEquals(8, new HashSet<>(ringY).size());
        for (GridPosition pos : ringY) {
            assertEquals(20, pos.y());
            assertTrue(Math.abs(pos.x() - 10) <= 1 && Math.abs(pos.z() - 30) <= 1);
        }
        assertFalse(ringY.contains(centre));
        assertTrue(EnergyCoreController.ring(centre, Axis.X).stream().allMatch(pos -> pos.x() == 10));
        assertTrue(EnergyCoreController.ring(centre, Axis.Z).stream().allMatch(pos -> pos.z() == 30));

        Set<GridPosition> free = new HashSet<>(ringY);
        free.add(centre);
        // completeRings returns each axis whose ring and centre all pass the test. With the centre
        // not passing, even the free Y ring is not returned; with every position passing, all
        // three axes come back in X, Y, Z order.
        assertEquals(List.of(Axis.Y), EnergyCoreController.completeRings(centre, free::contains));
        free.remove(centre);
        assertEquals(List.of(), EnergyCoreController.completeRings(centre, free::contains));
        assertEquals(List.of(Axis.X, Axis.Y, Axis.Z), EnergyCoreController.completeRings(centre, pos -> true));
    }

    @Test
    void signalScalesWithFill() {
        EnergyCoreController energyCore = core.createEnergyCore(1, false);
        EnergyLimits limits = energyCore.energy().limits();
        long[] amounts = {0L, 1L, 15_000_000L, 29_999_999L, 30_000_000L};
        int[] signals = new int[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            energyCore.energy().restore(new EnergyState(amounts[i], limits));
            signals[i] = energyCore.signal();
        }
        // For tier 1, empty gives 0, a single unit gives 1, half full gives 8, one unit short of
        // full gives 14, and only full gives 15.
        assertArrayEquals(new int[]{0, 1, 8, 14, 15}, signals);
    }

    @Test
    void snapshotRestoresTierPhaseAndFormingTicks() {
        EnergyCoreController original = core.createEnergyCore(3, false);
        original.energy().restore(new EnergyState(1_000_000L, original.energy().limits()));
        original.activate(true);
        for (int i = 0; i < 10; i++) original.tick(true);
        EnergyCoreState saved = original.snapshot();
        // Ten forming ticks on a tier 3 core are saved with phase FORMING, the tier, the tick
        // count and the energy state.
        assertEquals(new EnergyCoreState(2, 3, Phase.FORMING, 10,
                new EnergyState(1_000_000L, original.energy().limits())), saved);

        EnergyCoreController copy = core.createEnergyCore(1, false);
        // Restoring into a tier 1 core takes on tier 3 and its 26-block layout, and 10 of 40 ticks
        // is 0.25 progress, so 30 more ticks complete the forming.
        copy.restore(saved);
        assertEquals(3, copy.tier());
        assertEquals(26, copy.structure().size());
        assertEquals(0.25, copy.formingProgress());
        assertEquals(1_000_000L, copy.energy().amount());
        for (int i = 0; i < 29; i++) assertEquals(Event.NONE, copy.tick(true));
        assertEquals(Event.FORMED, copy.tick(true));

        EnergyLimits tierTwo = core.createEnergyCore(2, false).energy().limits();
        // Tier 1 with tier 2's energy limits is rejected, and the core keeps tier 3, ONLINE and
        // 1,000,000.
        assertThrows(IllegalArgumentException.class, () -> copy.restore(
                new EnergyCoreState(2, 1, Phase.IDLE, 0, new EnergyState(0, tierTwo))));
        assertEquals(3, copy.tier());
        assertEquals(Phase.ONLINE, copy.phase());
        assertEquals(1_000_000L, copy.energy().amount());

        EnergyLimits tierOne = core.createEnergyCore(1, false).energy().limits();
        // Restoring ONLINE with 5 forming ticks is stored as 40, and IDLE with 7 is stored as 0.
        // Tier 1 also restores its empty layout.
        copy.restore(new EnergyCoreState(2, 1, Phase.ONLINE, 5, new EnergyState(0, tierOne)));
        assertEquals(1.0, copy.formingProgress());
        assertEquals(40, copy.snapshot().formingTicks());
        copy.restore(new EnergyCoreState(2, 1, Phase.IDLE, 7, new EnergyState(0, tierOne)));
        assertEquals(0, copy.snapshot().formingTicks());
        assertEquals(0, copy.structure().size());
    }
}
