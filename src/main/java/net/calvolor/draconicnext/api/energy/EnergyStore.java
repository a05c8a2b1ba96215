package net.calvolor.draconicnext.api.energy;

/** A 64-bit energy store. */
public interface EnergyStore {
    long amount();

    EnergyLimits limits();

    /** @return the energy accepted, within the receive limit and the room left */
    long insert(long requested, boolean simulate);

    /** @return the energy removed, within the extract limit and the amount held */
    long extract(long requested, boolean simulate);

    EnergyState snapshot();

    void restore(EnergyState state);

    /** Applies new limits, trimming the amount to the new capacity. */
    void configure(EnergyLimits limits);

    /** @return an action that puts this store back as it is now */
    default Runnable rollbackPoint() {
        EnergyState saved = snapshot();
        return () -> restore(saved);
    }
}
