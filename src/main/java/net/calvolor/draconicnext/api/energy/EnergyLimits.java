package net.calvolor.draconicnext.api.energy;

/** Stored capacity and the per-call receive and extract limits. */
public record EnergyLimits(long capacity, long receive, long extract) {
    public EnergyLimits {
        if (capacity < 0 || receive < 0 || extract < 0) {
            throw new IllegalArgumentException("Energy limits must not be negative");
        }
    }

    /** Limits that receive and extract up to the whole capacity per call. */
    public EnergyLimits(long capacity) {
        this(capacity, capacity, capacity);
    }
}
