package net.calvolor.draconicnext.api.energy;

/** Capacitor storage, charging modes and charging order. */
public interface CapacitorRules {
    EnergyStore create(int tier, int capacityLevel);

    int maxCapacityLevel(int tier);

    int modes();

    int cycleMode(int mode);

    boolean shouldCharge(int mode, Slot slot);

    /** @return the slots to charge, emptiest first; full slots are left out */
    int[] chargeOrder(double[] fill);

    enum Slot { WORN, HELD, HOTBAR, INVENTORY }
}
