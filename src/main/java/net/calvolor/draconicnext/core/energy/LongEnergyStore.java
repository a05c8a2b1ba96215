/*
 * Holds a single 64-bit energy amount under replaceable limits. Each insert or extract call is
 * clipped on its own by the per-call receive or extract rate and by free space or stored energy,
 * with no memory of earlier calls. Simulated calls compute the same clipped amount without
 * changing state. Snapshot, restore and configure handle the amount and limits as a pair.
 */
package net.calvolor.draconicnext.core.energy;

import java.util.Objects;

import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;

/**
 * Energy store with a 64-bit amount.
 */
public final class LongEnergyStore implements EnergyStore {

    private long amount;
    private EnergyLimits limits;

    /**
     * Creates an empty store.
     * @param limits stored, per-call receive, and per-call extract limits
     * @throws NullPointerException when limits are null
     */
    public LongEnergyStore(EnergyLimits limits) {
        this.limits = Objects.requireNonNull(limits);
    }

    @Override
    public long amount() {
        return amount;
    }

    @Override
    public EnergyLimits limits() {
        return limits;
    }

    @Override
    public long insert(long requested, boolean simulate) {
        requireNonNegative(requested);
        // Accepted energy is the smallest of the request, the per-call receive rate and the free
        // space: capacity 1000, amount 950, receive 100 and request 80 give 50.
        long accepted = Math.min(requested, Math.min(limits.receive(), limits.capacity() - amount));
        if (!simulate) amount += accepted;
        return accepted;
    }

    @Override
    public long extract(long requested, boolean simulate) {
        requireNonNegative(requested);
        long extracted = Math.min(requested, Math.min(limits.extract(), amount));
        if (!simulate) amount -= extracted;
        return extracted;
    }

    @Override public EnergyState snapshot() {
        return new EnergyState(amount, limits);
    }

    @Override public void restore(EnergyState state) {
        Objects.requireNonNull(state);
        amount = state.amount();
        limits = state.limits();
    }

    @Override public void configure(EnergyLimits limits) {
        this.limits = java.util.Objects.requireNonNull(limits);
        // Shrinking capacity clips any excess stored energy so the amount never exceeds the new
        // capacity, while growing it leaves the amount unchanged.
        amount = Math.min(amount, limits.capacity());
    }

    private static void requireNonNegative(long value) {
        if (value < 0) throw new IllegalArgumentException("Energy request must be non-negative");
    }
}
