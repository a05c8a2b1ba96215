/*
 * Exercises a wireless crystal controller built by the core factory. Receivers are linked and
 * unlinked by toggling a position. due(tick) returns the linked receivers in a rotating order and
 * skips any held back by idle, unloaded or invalid reports. share splits an energy pool across
 * receivers, and wirelessSnapshot with restoreWireless copies receivers, input mode, relay links
 * and energy into another controller.
 */
package net.calvolor.draconicnext.core.energy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.CrystalController.Role;
import net.calvolor.draconicnext.api.crystal.CrystalState;
import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController;
import net.calvolor.draconicnext.api.crystal.WirelessCrystalController.ReceiverLink;
import net.calvolor.draconicnext.api.crystal.WirelessReceiver;
import net.calvolor.draconicnext.api.crystal.WirelessState;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;

class WirelessCrystalTest {
    /**
     * JUnit makes a new test instance for each test method by default, so each test gets its own
     * factory and controllers.
     */
    private final CoreFactory core = CoreFactories.load();
    private static final GridPosition ORIGIN = new GridPosition(0, 0, 0);
    private static final GridPosition A = new GridPosition(1, 0, 0);
    private static final GridPosition B = new GridPosition(2, 0, 0);
    private static final GridPosition C = new GridPosition(3, 0, 0);

    /**
     * Only the transfer cap changes between tests. The crystal always sits at ORIGIN with the same
     * other arguments.
     */
    private WirelessCrystalController wireless(long maxTransfer) {
        return core.createWirelessCrystal(ORIGIN, 0, 1_000_000L, maxTransfer);
    }

    /**
     * Reduces receivers to their positions so the order returned by due can be compared with a
     * plain list.
     */
    private static List<GridPosition> positions(List<WirelessReceiver> receivers) {
        return receivers.stream().map(WirelessReceiver::position).toList();
    }

    @Test
    void binderTogglesReceiverWithinReach() {
        WirelessCrystalController crystal = CoreFactories.load().createWirelessCrystal(ORIGIN, 0, 1_000_000L, 100L);
        // C, 3 blocks away, links, while a point 100 blocks away is refused.
        assertEquals(ReceiverLink.OUT_OF_RANGE, crystal.toggleReceiver(new GridPosition(100, 0, 0), 1));
        assertEquals(ReceiverLink.LINKED, crystal.toggleReceiver(C, 1));
        assertEquals(List.of(new WirelessReceiver(C, 1)), crystal.receivers());
        assertEquals(ReceiverLink.UNLINKED, crystal.toggleReceiver(C, 1));
        assertEquals(List.of(), crystal.receivers());
        // 250 over 2 receivers is 125 each, which is cut to the transfer cap of 100 the crystal
        // was created with.
        assertEquals(100, crystal.share(250, 2));
    }

    @Test
    void toggleReceiverRejectsInvalidTargetsAndHonoursLimits() {
        WirelessCrystalController crystal = wireless(100);
        CrystalController relay = core.createRelay(A, 0);
        assertTrue(core.linkRelays(crystal, relay));
        // Once A holds a linked relay it cannot also be a receiver, and the crystal's own position
        // is refused as well.
        assertEquals(ReceiverLink.INVALID, crystal.toggleReceiver(A, 1));
        assertEquals(ReceiverLink.INVALID, crystal.toggleReceiver(ORIGIN, 1));
        // The second argument has a bounded range: 6 and -1 are refused, while 0 to 4 are accepted
        // elsewhere in this class.
        assertEquals(ReceiverLink.INVALID, crystal.toggleReceiver(B, 6));
        assertEquals(ReceiverLink.INVALID, crystal.toggleReceiver(B, -1));
        // A null position is reported as INVALID instead of throwing.
        assertEquals(ReceiverLink.INVALID, crystal.toggleReceiver(null, 1));

        // A receiver 16 blocks along one axis links, but (12, 12, 0) is out of range although
        // neither offset exceeds 12. Reach is therefore judged on the combined offset, not axis by
        // axis.
        assertEquals(ReceiverLink.LINKED, crystal.toggleReceiver(new GridPosition(16, 0, 0), 0));
        assertEquals(ReceiverLink.OUT_OF_RANGE, crystal.toggleReceiver(new GridPosition(12, 12, 0), 0));
        // Together with the receiver at x = 16, this makes six linked receivers.
        for (int y = 1; y <= 5; y++) {
            assertEquals(ReceiverLink.LINKED, crystal.toggleReceiver(new GridPosition(0, y, 0), 0));
        }
        // A seventh is refused with LIMIT_REACHED, so six is the most a crystal holds.
        assertEquals(ReceiverLink.LIMIT_REACHED, crystal.toggleReceiver(new GridPosition(0, 6, 0), 0));
        // Toggling a linked position unlinks it whatever the second argument, here 3 against the 0
        // it was linked with.
        assertEquals(ReceiverLink.UNLINKED, crystal.toggleReceiver(new GridPosition(0, 5, 0), 3));
        assertEquals(5, crystal.receivers().size());

        // A relay standing on a receiver position cannot be linked, and the refused link leaves
        // the relay with no links.
        CrystalController onReceiver = core.createRelay(new GridPosition(0, 1, 0), 0);
        assertFalse(core.linkRelays(crystal, onReceiver));
        assertEquals(List.of(), onReceiver.links());
    }

    @Test
    void dueRotatesAndSkipsBackedOffReceivers() {
        WirelessCrystalController crystal = wireless(100);
        for (GridPosition target : List.of(A, B, C)) crystal.toggleReceiver(target, 0);
        // The rotation's start moves with the tick modulo the receiver count. Tick 5 gives 5 mod 3
        // = 2, so the list starts at C.
        assertEquals(List.of(A, B, C), positions(crystal.due(0)));
        assertEquals(List.of(B, C, A), positions(crystal.due(1)));
        assertEquals(List.of(C, A, B), positions(crystal.due(5)));

        // An idle report (zero transferred) at tick 10 holds A back. Tick 11 gives the rotation C,
        // A, B without A, and by tick 12 A is due again.
        crystal.reportTransfer(A, 10, 0);
        assertEquals(List.of(C, B), positions(crystal.due(11)));
        assertEquals(List.of(A, B, C), positions(crystal.due(12)));
        // A crystal with no receivers has nothing due.
        assertEquals(List.of(), wireless(100).due(7));
    }

    @Test
    void shareSplitsPoolRoundingUpAndCapsAtMaxTransfer() {
        WirelessCrystalController crystal = wireless(100);
        // 250 over 3 is 83.33, rounded up to 84, which is still under the cap of 100. 10 over 3
        // rounds up to 4 the same way.
        assertEquals(84, crystal.share(250, 3));
        assertEquals(4, crystal.share(10, 3));
        assertEquals(5, crystal.share(10, 2));
        // An empty or negative pool, or zero receivers, gives 0 instead of a division by zero.
        assertEquals(0, crystal.share(0, 2));
        assertEquals(0, crystal.share(-10, 2));
        assertEquals(0, crystal.share(10, 0));
    }

    @Test
    void idleReceiversBackOffUpTo64Ticks() {
        WirelessCrystalController crystal = wireless(1000);
        crystal.toggleReceiver(A, 0);
        // Seven idle reports at tick 0 push A's next due tick to 64: it is missing at 63 and back
        // at 64.
        for (int i = 0; i < 7; i++) crystal.reportTransfer(A, 0, 0);
        assertEquals(List.of(), crystal.due(63));
        assertEquals(List.of(A), positions(crystal.due(64)));

        // A real transfer clears the backoff, so A is due on the very next tick. 800 transferred
        // gives an average of 100, one eighth of it.
        crystal.reportTransfer(A, 64, 800);
        assertEquals(List.of(A), positions(crystal.due(65)));
        assertEquals(100, crystal.averageTransfer(A));
        assertEquals(2, crystal.flowLevel(A));
        // An idle report after a transfer starts the backoff again at two ticks: reported at 65,
        // due at 67.
        crystal.reportTransfer(A, 65, 0);
        assertEquals(List.of(), crystal.due(66));
        assertEquals(List.of(A), positions(crystal.due(67)));

        // An unloaded report holds the receiver back for 64 ticks, from 100 to 164.
        crystal.reportUnloaded(A, 100);
        assertEquals(List.of(), crystal.due(163));
        assertEquals(List.of(A), positions(crystal.due(164)));
        // The average has kept falling through the later idle and unloaded reports, from 100 to
        // 76.
        assertEquals(76, crystal.averageTransfer(A));
        // An unknown position reports zero average and zero flow level instead of failing.
        assertEquals(0, crystal.averageTransfer(B));
        assertEquals(0, crystal.flowLevel(B));
    }

    @Test
    void invalidReceiverIsRecheckedAndDroppedAfter600Ticks() {
        WirelessCrystalController crystal = wireless(1000);
        crystal.toggleReceiver(A, 0);
        crystal.reportTransfer(A, 0, 800);
        // The first invalid report at tick 100 returns false. It zeroes the average and schedules
        // a recheck 20 ticks later, at 120.
        assertFalse(crystal.reportInvalid(A, 100));
        assertEquals(0, crystal.averageTransfer(A));
        assertEquals(List.of(), crystal.due(119));
        assertEquals(List.of(A), positions(crystal.due(120)));
        // reportInvalid returns true only once 600 ticks have passed since the first invalid
        // report: 100 + 600 = 700, so 699 still gives false.
        assertFalse(crystal.reportInvalid(A, 699));
        assertTrue(crystal.reportInvalid(A, 700));

        // A transfer report clears the invalid window. The next invalid report, at 800, starts a
        // new window, and 1399 is only 599 ticks later.
        crystal.reportTransfer(A, 701, 0);
        assertFalse(crystal.reportInvalid(A, 800));
        assertFalse(crystal.reportInvalid(A, 1399));
        // A tick earlier than the window start restarts the window there, so 650, exactly 600
        // after 50, returns true.
        assertFalse(crystal.reportInvalid(A, 50));
        assertTrue(crystal.reportInvalid(A, 650));

        // An unloaded report also clears the window, so 1300 returns false. A position that was
        // never linked gives false too.
        crystal.reportUnloaded(A, 651);
        assertFalse(crystal.reportInvalid(A, 1300));
        assertFalse(crystal.reportInvalid(B, 5000));
    }

    @Test
    void snapshotRestoresReceiversModeAndLinks() {
        WirelessCrystalController crystal = wireless(100);
        // A new crystal reads as SINK.
        assertEquals(Role.SINK, crystal.role());
        CrystalController relay = core.createRelay(A, 0);
        core.linkRelays(crystal, relay);
        crystal.toggleReceiver(C, 4);
        crystal.toggleReceiver(B, 2);
        // With input mode on and energy stored, the role reads SOURCE, and setRole(RELAY) does not
        // override it.
        crystal.setInputMode(true);
        crystal.energy().restore(new EnergyState(5_000, crystal.energy().limits()));
        assertEquals(Role.SOURCE, crystal.role());
        crystal.setRole(Role.RELAY);
        assertEquals(Role.SOURCE, crystal.role());

        WirelessCrystalController copy = wireless(100);
        // The copy keeps receivers in link order (C before B), together with input mode, role,
        // relay links and energy.
        copy.restoreWireless(crystal.wirelessSnapshot());
        assertEquals(List.of(new WirelessReceiver(C, 4), new WirelessReceiver(B, 2)), copy.receivers());
        assertTrue(copy.inputMode());
        assertEquals(Role.SOURCE, copy.role());
        assertEquals(List.of(A), copy.links());
        assertEquals(5_000, copy.energy().amount());
        // Role follows input mode: turning it off gives SINK although the 5,000 energy is still
        // stored.
        copy.setInputMode(false);
        assertEquals(Role.SINK, copy.role());
    }

    @Test
    void restoreWirelessRejectsBadReceiversAndKeepsState() {
        WirelessCrystalController crystal = wireless(100);
        crystal.toggleReceiver(C, 1);
        EnergyLimits limits = crystal.energy().limits();
        // Two base states, one with no links and one linked to A, used by the restore cases below.
        CrystalState plain = new CrystalState(2, ORIGIN, 0, new EnergyState(0, limits), List.of());
        CrystalState linkedToA = new CrystalState(2, ORIGIN, 0, new EnergyState(0, limits), List.of(A));
        // Seven receivers, one more than a crystal may hold.
        List<WirelessReceiver> seven = new ArrayList<>();
        for (int y = 1; y <= 7; y++) seven.add(new WirelessReceiver(new GridPosition(0, y, 0), 0));

        // Each state breaks one rule: too many receivers, a receiver on the crystal itself, one 17
        // blocks up and beyond reach, a position listed twice, and a receiver on a relay-linked
        // position. The last state has input mode set and energy limits built apart from this
        // crystal's.
        List<WirelessState> invalid = List.of(
                new WirelessState(2, plain, seven, false),
                new WirelessState(2, plain, List.of(new WirelessReceiver(ORIGIN, 0)), false),
                new WirelessState(2, plain, List.of(new WirelessReceiver(new GridPosition(0, 0, 17), 0)), false),
                new WirelessState(2, plain, List.of(new WirelessReceiver(A, 0), new WirelessReceiver(A, 1)), false),
                new WirelessState(2, linkedToA, List.of(new WirelessReceiver(A, 0)), false),
                new WirelessState(2, new CrystalState(2, ORIGIN, 0, new EnergyState(0, new EnergyLimits(1_000_000L)),
                        List.of()), List.of(new WirelessReceiver(B, 0)), true));
        for (WirelessState state : invalid) {
            assertThrows(IllegalArgumentException.class, () -> crystal.restoreWireless(state));
        }
        // A refused restore changes nothing: the earlier receiver and input mode are unchanged, so
        // validation finishes before any state is replaced.
        assertEquals(List.of(new WirelessReceiver(C, 1)), crystal.receivers());
        assertFalse(crystal.inputMode());
    }
}
