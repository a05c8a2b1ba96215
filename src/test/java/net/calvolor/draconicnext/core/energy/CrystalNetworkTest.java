/*
 * Exercises crystal controllers from the core factory: linking and unlinking, the range and room
 * rules for links, the energy a tick moves between linked crystals, the 0 to 15 flow level, and
 * validation when saved state is restored. The world map is handed to tick as the position lookup,
 * and flows records what each tick reports moving to each target. The relay helper both creates a
 * crystal and registers it in world, so crystals made directly through the factory are not found
 * by tick.
 */
package net.calvolor.draconicnext.core.energy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.CrystalController.Role;
import net.calvolor.draconicnext.api.crystal.CrystalState;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;

class CrystalNetworkTest {
    private final CoreFactory core = CoreFactories.load();
    /**
     * Position lookup handed to tick; a crystal absent from this map cannot take part in a
     * transfer.
     */
    private final Map<GridPosition, CrystalController> world = new HashMap<>();
    /**
     * Energy reported moved per target position; merge adds repeated moves to the same target
     * together.
     */
    private final Map<GridPosition, Long> flows = new HashMap<>();

    private static GridPosition p(int x, int y, int z) {
        return new GridPosition(x, y, z);
    }

    /**
     * Creates a relay at (x, 0, 0), sets its amount through restore with the relay's own limits,
     * and registers it in world.
     */
    private CrystalController relay(int x, int tier, long amount) {
        CrystalController crystal = core.createRelay(p(x, 0, 0), tier);
        crystal.energy().restore(new EnergyState(amount, crystal.energy().limits()));
        world.put(crystal.position(), crystal);
        return crystal;
    }

    private long tick(CrystalController crystal) {
        // Runs one tick with the world lookup and a callback that sums each reported move into
        // flows, returning the total the tick reports.
        return crystal.tick(world::get, (target, moved) -> flows.merge(target, moved, Long::sum));
    }

    @Test
    void binderLinksAndUnlinksBothEnds() {
        CoreFactory factory = CoreFactories.load();
        CrystalController a = factory.createRelay(p(0, 0, 0), 0);
        CrystalController b = factory.createRelay(p(5, 0, 0), 0);
        // linkRelays on two unlinked relays records the link at both ends, and calling it again
        // with the same pair in either order removes both ends, so it toggles.
        assertTrue(factory.linkRelays(a, b));
        assertEquals(List.of(b.position()), a.links());
        assertEquals(List.of(a.position()), b.links());
        assertTrue(factory.linkRelays(b, a));
        assertEquals(List.of(), a.links());
        assertEquals(List.of(), b.links());
    }

    @Test
    void linkRangeIsTheLargerTiersRange() {
        CrystalController origin = relay(0, 0, 0);
        // A tier 0 relay links at 24 blocks but not at 25. A tier 1 partner at 48 does link, so
        // the larger tier's range applies, and two tier 3 relays 129 apart do not link.
        assertTrue(core.linkRelays(origin, relay(24, 0, 0)));
        assertFalse(core.linkRelays(origin, relay(25, 0, 0)));
        assertTrue(core.linkRelays(origin, relay(48, 1, 0)));
        assertFalse(core.linkRelays(relay(-1, 3, 0), relay(128, 3, 0)));
        // Only the links at 24 and 48 were recorded on origin; the refused attempts left nothing
        // behind.
        assertEquals(2, origin.links().size());
    }

    @Test
    void linkNeedsRoomAtBothEndsAndUnlinksHalfLinks() {
        CrystalController direct = core.createDirectCrystal(p(0, 0, 0), 0);
        CrystalController a = relay(1, 0, 0);
        CrystalController b = relay(2, 0, 0);
        // After this one link the direct crystal refuses b from either side, and a refused link is
        // recorded at neither end.
        assertTrue(core.linkRelays(direct, a));
        assertFalse(core.linkRelays(b, direct));
        assertFalse(core.linkRelays(direct, b));
        assertEquals(List.of(), b.links());
        assertEquals(List.of(a.position()), direct.links());

        // addLink makes a link on b alone. linkRelays then removes that half link instead of
        // completing it, so a keeps only its link to direct.
        assertTrue(b.addLink(a.position()));
        assertTrue(core.linkRelays(a, b));
        assertEquals(List.of(), b.links());
        assertEquals(List.of(direct.position()), a.links());

        // Linking a relay to itself, to another crystal at the same position, or to null is
        // refused.
        assertFalse(core.linkRelays(a, a));
        assertFalse(core.linkRelays(a, core.createRelay(a.position(), 1)));
        assertFalse(core.linkRelays(a, null));
    }

    @Test
    void tickPoursHalfTheImbalanceIntoLinkedCrystal() {
        CrystalController full = relay(0, 0, 50_000);
        CrystalController empty = relay(1, 0, 0);
        core.linkRelays(full, empty);
        // From 50,000 against 0 the tick moves 12,500, half of the 25,000 that would level both.
        // The lower crystal's own tick then moves nothing.
        assertEquals(12_500, tick(full));
        assertEquals(37_500, full.energy().amount());
        assertEquals(12_500, empty.energy().amount());
        assertEquals(Map.of(empty.position(), 12_500L), flows);
        assertEquals(0, tick(empty));
    }

    @Test
    void tickStopsAtTheSharedWaterLine() {
        CrystalController source = relay(0, 0, 50_000);
        CrystalController empty = relay(1, 0, 0);
        CrystalController partly = relay(2, 0, 40_000);
        core.linkRelays(source, empty);
        core.linkRelays(source, partly);
        // With one link to an empty relay and one to a relay at 40,000, only the empty one
        // receives energy, the same 12,500 as with a single link.
        assertEquals(12_500, tick(source));
        assertEquals(12_500, empty.energy().amount());
        assertEquals(40_000, partly.energy().amount());
    }

    @Test
    void roleHeadsDriveFlowPastTheDeadBand() {
        CrystalController a = relay(0, 0, 1_002_000);
        CrystalController b = relay(1, 1, 6_000_000);
        core.linkRelays(a, b);
        // Without roles these two crystals move nothing in either direction.
        assertEquals(0, tick(a));
        assertEquals(0, tick(b));

        a.setRole(Role.SOURCE);
        b.setRole(Role.SINK);
        // Once a is SOURCE and b is SINK, the sink's tick still moves nothing, while the source's
        // tick pushes 50,000 into b.
        assertEquals(0, tick(b));
        assertEquals(50_000, tick(a));
        assertEquals(6_050_000, b.energy().amount());
    }

    @Test
    void tickOnlyServesCrystalsThatLinkBack() {
        CrystalController full = relay(0, 0, 50_000);
        CrystalController oneWay = relay(1, 0, 0);
        full.addLink(oneWay.position());
        // A link that the target does not hold back carries no energy.
        assertEquals(0, tick(full));

        // This crystal links back to full but sits at (9, 0, 0) while being found at (2, 0, 0),
        // and that mismatch also blocks the flow.
        CrystalController misplaced = core.createRelay(p(9, 0, 0), 0);
        misplaced.addLink(full.position());
        full.addLink(p(2, 0, 0));
        world.put(p(2, 0, 0), misplaced);
        assertEquals(0, tick(full));

        // A link to a position with nothing in world moves nothing either, so full keeps all
        // 50,000 and no flow was ever reported.
        full.addLink(p(3, 0, 0));
        assertEquals(0, tick(full));
        assertEquals(50_000, full.energy().amount());
        assertTrue(flows.isEmpty());
    }

    @Test
    void flowLevelIsShareOfMaxTransfer() {
        // flowLevel turns a moved amount and a maximum into a 0 to 15 level. Zero, NaN and a zero
        // maximum give 0, 0.01 of 100 still gives 1, half of the maximum gives 8, and amounts
        // above the maximum stop at 15.
        assertEquals(0, CrystalController.flowLevel(0, 100));
        assertEquals(0, CrystalController.flowLevel(Double.NaN, 100));
        assertEquals(0, CrystalController.flowLevel(50, 0));
        assertEquals(1, CrystalController.flowLevel(0.01, 100));
        assertEquals(8, CrystalController.flowLevel(50, 100));
        assertEquals(15, CrystalController.flowLevel(500, 100));
    }

    @Test
    void restoreChecksOwnerLinksAndLimits() {
        CrystalController relay = relay(0, 0, 0);
        EnergyState energy = new EnergyState(1_000, relay.energy().limits());
        // A state with the relay's own position and tier, energy inside its limits, and links 5
        // and 7 away restores and snapshots back unchanged.
        CrystalState valid = new CrystalState(2, relay.position(), 0, energy, List.of(p(5, 0, 0), p(0, 7, 0)));
        CrystalController copy = core.createRelay(relay.position(), 0);
        copy.restore(valid);
        assertEquals(valid, copy.snapshot());

        // Each state breaks one rule of the valid one: a different position, tier 1, a link to its
        // own position, a link 129 away, a duplicate link, or energy limits other than the
        // relay's.
        List<CrystalState> invalid = List.of(
                new CrystalState(2, p(1, 0, 0), 0, energy, List.of()),
                new CrystalState(2, relay.position(), 1, energy, List.of()),
                new CrystalState(2, relay.position(), 0, energy, List.of(relay.position())),
                new CrystalState(2, relay.position(), 0, energy, List.of(p(129, 0, 0))),
                new CrystalState(2, relay.position(), 0, energy, List.of(p(5, 0, 0), p(5, 0, 0))),
                new CrystalState(2, relay.position(), 0, new EnergyState(0, new EnergyLimits(5_000_000L)), List.of()));
        for (CrystalState state : invalid) {
            assertThrows(IllegalArgumentException.class, () -> copy.restore(state));
        }
        // Every failed restore left the previously restored state in place.
        assertEquals(valid, copy.snapshot());

        CrystalController direct = core.createDirectCrystal(relay.position(), 0);
        // A direct crystal at the same position rejects the state the relay accepted.
        assertThrows(IllegalArgumentException.class, () -> direct.restore(valid));
    }
}
