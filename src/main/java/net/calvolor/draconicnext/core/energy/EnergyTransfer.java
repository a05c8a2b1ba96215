package net.calvolor.draconicnext.core.energy;

import java.util.Objects;

import net.calvolor.draconicnext.api.energy.EnergyStore;

/** Energy transfer from a source store to a target store, rolled back on failure. */
public final class EnergyTransfer {
    private EnergyTransfer() {}

    /** Transfers the accepted amount. A simulation consults both endpoints and
     * therefore returns the same value as the committed transaction. */
    public static long move(EnergyStore source, EnergyStore target, long requested, boolean simulate) {
        Objects.requireNonNull(source);
        Objects.requireNonNull(target);
        if (requested < 0L) throw new IllegalArgumentException("Energy request must be non-negative");
        // A store moving into itself, or an empty request, moves nothing before either side is
        // consulted.
        if (source == target || requested == 0L) return 0L;
        // The simulated extract caps what the target is asked to accept.
        long accepted = target.insert(source.extract(requested, true), true);
        if (simulate || accepted == 0L) return accepted;
        // Rollback points are taken before either side changes.
        Runnable sourcePoint = source.rollbackPoint();
        Runnable targetPoint = target.rollbackPoint();
        boolean complete = false;
        try {
            long extracted = source.extract(accepted, false);
            long inserted = target.insert(extracted, false);
            // Any deviation from the simulation, or an exception from either endpoint, runs both
            // rollback points before leaving.
            if (extracted != accepted || inserted != extracted)
                throw new IllegalStateException("Energy endpoint violated its simulated transfer contract");
            complete = true;
            return inserted;
        } finally {
            if (!complete) {
                sourcePoint.run();
                targetPoint.run();
            }
        }
    }
}
