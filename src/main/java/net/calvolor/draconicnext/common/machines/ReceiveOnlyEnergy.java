/*
 * Passes amount, insert, snapshot and restore straight to the wrapped store, but answers every
 * extraction with zero and reports an extract limit of zero. Limits are rebuilt from the wrapped
 * store on each call, and configure always throws, so the wrapped store's own settings decide
 * capacity and receive rate.
 */
package net.calvolor.draconicnext.common.machines;

import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;

/** Wraps an energy store so it can be filled but never drained. */
public final class ReceiveOnlyEnergy implements EnergyStore {
    private final EnergyStore store;

    public ReceiveOnlyEnergy(EnergyStore store) {
        this.store = store;
    }

    @Override
    public long amount() {
        return store.amount();
    }

    @Override
    public EnergyLimits limits() {
        // Capacity and receive rate pass through from the wrapped store; only the extract limit is
        // forced to 0.
        return new EnergyLimits(store.limits().capacity(), store.limits().receive(), 0L);
    }

    @Override
    public long insert(long requested, boolean simulate) {
        return store.insert(requested, simulate);
    }

    @Override
    public long extract(long requested, boolean simulate) {
        // Negative requests are rejected; any other request, simulated or not, removes nothing and
        // returns 0.
        if (requested < 0L) throw new IllegalArgumentException("Negative energy request");
        return 0L;
    }

    @Override
    public EnergyState snapshot() {
        return store.snapshot();
    }

    @Override
    public void restore(EnergyState state) {
        store.restore(state);
    }

    @Override
    public void configure(EnergyLimits limits) {
        throw new UnsupportedOperationException("Machine input limits are fixed");
    }
}
