/*
 * Tests the plain energy store and the factory's transferEnergy: each call is capped by its limit
 * and by the stored amount or free room, simulated calls change nothing, configure trims the
 * amount to a smaller capacity, and a transfer is undone when an endpoint commits something other
 * than what it simulated. The store helper creates a store and sets its starting amount through
 * restore.
 */
package net.calvolor.draconicnext.core.energy;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;

class EnergyStoreTest {
    private final CoreFactory core = CoreFactories.load();

    private EnergyStore store(long capacity, long receive, long extract, long amount) {
        EnergyStore store = core.createEnergyStore(new EnergyLimits(capacity, receive, extract));
        store.restore(new EnergyState(amount, store.limits()));
        return store;
    }

    @Test
    void storeCapsInsertAndExtractByLimitsAndContents() {
        EnergyStore store = core.createEnergyStore(new EnergyLimits(1000, 100, 50));
        // Each call is capped by its own limit, so an insert of 500 takes 100 and an extract of 80
        // gives 50. A simulated insert reports 100 and leaves the amount at 50.
        assertEquals(100, store.insert(500, false));
        assertEquals(50, store.extract(80, false));
        assertEquals(50, store.amount());
        assertEquals(100, store.insert(500, true));
        assertEquals(50, store.amount());

        EnergyStore nearlyFull = store(1000, 100, 100, 970);
        // With 970 of 1000 stored, the free room of 30 caps the insert below the 100 limit, and
        // then nothing more fits.
        assertEquals(30, nearlyFull.insert(100, false));
        assertEquals(0, nearlyFull.insert(1, false));
        EnergyStore low = store(1000, 100, 100, 20);
        // With 20 stored, the extract returns only those 20, and then nothing.
        assertEquals(20, low.extract(100, false));
        assertEquals(0, low.extract(1, false));

        // Negative requests throw even when only simulated.
        assertThrows(IllegalArgumentException.class, () -> store.insert(-1, true));
        assertThrows(IllegalArgumentException.class, () -> store.extract(-1, true));
    }

    @Test
    void configureTrimsAmountToNewCapacity() {
        EnergyStore store = store(1000, 1000, 1000, 800);
        // Shrinking the capacity to 300 cuts 800 down to 300, and growing it to 2000 again does
        // not give back the 500 that was cut.
        store.configure(new EnergyLimits(300));
        assertEquals(300, store.amount());
        assertEquals(new EnergyLimits(300), store.limits());
        store.configure(new EnergyLimits(2000));
        assertEquals(300, store.amount());
    }

    @Test
    void transferMovesWithinBothEnds() {
        EnergyStore source = store(100, 10, 10, 50);
        EnergyStore target = core.createEnergyStore(new EnergyLimits(100));
        // The source's extract limit of 10 caps a request of 30 into a target with room for 100.
        // The simulated transfer changes neither store, and the three-argument call commits.
        assertEquals(10, core.transferEnergy(source, target, 30, true));
        assertEquals(50, source.amount());
        assertEquals(0, target.amount());
        assertEquals(10, core.transferEnergy(source, target, 30));
        assertEquals(40, source.amount());
        assertEquals(10, target.amount());
    }

    @Test
    void transferSimulationMatchesCommitAndHonoursTargetRoom() {
        EnergyStore source = store(1000, 1000, 1000, 500);
        EnergyStore target = store(100, 1000, 1000, 70);
        // The target's free room of 30 caps the transfer, and the committed result matches the
        // simulation. Once the target is full, nothing moves and the source keeps 470.
        long simulated = core.transferEnergy(source, target, 400, true);
        assertEquals(30, simulated);
        assertEquals(simulated, core.transferEnergy(source, target, 400, false));
        assertEquals(470, source.amount());
        assertEquals(100, target.amount());
        assertEquals(0, core.transferEnergy(source, target, 400, false));
        assertEquals(470, source.amount());
    }

    @Test
    void transferIgnoresSelfAndZeroAndRejectsNegative() {
        EnergyStore store = store(100, 100, 100, 50);
        EnergyStore other = core.createEnergyStore(new EnergyLimits(100));
        // A transfer from a store to itself, or of 0, moves nothing. A negative amount throws
        // IllegalArgumentException and a null source throws NullPointerException.
        assertEquals(0, core.transferEnergy(store, store, 30, false));
        assertEquals(50, store.amount());
        assertEquals(0, core.transferEnergy(store, other, 0, false));
        assertEquals(50, store.amount());
        assertThrows(IllegalArgumentException.class, () -> core.transferEnergy(store, other, -1, false));
        assertThrows(NullPointerException.class, () -> core.transferEnergy(null, other, 1, false));
    }

    @Test
    void transferRollsBackBothEndsWhenAnEndpointBreaksItsContract() {
        EnergyStore source = store(100, 100, 100, 50);
        EnergyStore inner = store(100, 100, 100, 20);
        // This target simulates inserts through the inner store but commits only half of what it
        // is asked, so its committed result differs from its simulation.
        EnergyStore halfCommitter = new EnergyStore() {
            @Override public long amount() { return inner.amount(); }
            @Override public EnergyLimits limits() { return inner.limits(); }
            @Override public long insert(long requested, boolean simulate) {
                return simulate ? inner.insert(requested, true) : inner.insert(requested / 2, false);
            }
            @Override public long extract(long requested, boolean simulate) { return inner.extract(requested, simulate); }
            @Override public EnergyState snapshot() { return inner.snapshot(); }
            @Override public void restore(EnergyState state) { inner.restore(state); }
            @Override public void configure(EnergyLimits limits) { inner.configure(limits); }
        };
        assertEquals(30, core.transferEnergy(source, halfCommitter, 30, true));
        // The simulated transfer reports 30, but committing throws IllegalStateException and both
        // ends are back at their starting 50 and 20, so the partial extract and insert were
        // undone.
        assertThrows(IllegalStateException.class, () -> core.transferEnergy(source, halfCommitter, 30, false));
        assertEquals(50, source.amount());
        assertEquals(20, inner.amount());
    }
}
