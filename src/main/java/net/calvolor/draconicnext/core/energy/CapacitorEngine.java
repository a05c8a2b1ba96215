/*
 * Builds energy stores for capacitor items and decides which inventory slots a capacitor charges
 * and in what order. create maps a tier and capacity level to a bounded store for tiers 0 and 1,
 * or to a fixed creative store for tier 2. The charging mode stepped by cycleMode gates
 * shouldCharge, and chargeOrder ranks candidate stacks by how full they are. The class keeps no
 * mutable state, so its methods may be called in any order.
 */
package net.calvolor.draconicnext.core.energy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.calvolor.draconicnext.api.energy.CapacitorRules;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.core.tools.ToolEngine;

/** Capacitor rules for the two storage tiers and the creative tier. */
public final class CapacitorEngine implements CapacitorRules {
    private static final long[] CAPACITY = {40_000_000L, 200_000_000L};
    private static final long[] TRANSFER = {5_000_000L, 25_000_000L};
    // Tier 2 is the creative capacitor, which takes no capacity upgrades,
    // so its level must remain 0.
    private static final int[] MAX_LEVEL = {2, 3, 0};

    @Override
    public EnergyStore create(int tier, int capacityLevel) {
        // The checks run left to right, so an out-of-range tier throws before MAX_LEVEL is
        // indexed; the creative tier accepts only level 0.
        if (tier < 0 || tier > 2 || capacityLevel < 0 || capacityLevel > MAX_LEVEL[tier])
            throw new IllegalArgumentException("Invalid capacitor tier or capacity level");
        // The creative tier returns before CAPACITY and TRANSFER are indexed, which matters
        // because those tables hold only the two storage tiers.
        if (tier == 2) return new CreativeStore();
        long capacity = ToolEngine.upgradedCapacity(CAPACITY[tier], capacityLevel);
        // Receive and extract rates are both the tier transfer rate, for example 5,000,000 per
        // call for tier 0.
        return new LongEnergyStore(new EnergyLimits(capacity, TRANSFER[tier], TRANSFER[tier]));
    }

    @Override public int maxCapacityLevel(int tier) {
        if (tier < 0 || tier > 2) throw new IllegalArgumentException("Invalid capacitor tier");
        return MAX_LEVEL[tier];
    }
    @Override public int modes() { return 4; }
    /**
     * Wraps around, so mode 3 cycles back to 0; an invalid mode throws instead of being
     * normalized.
     */
    @Override public int cycleMode(int mode) { validateMode(mode); return (mode + 1) % modes(); }

    /** 0=disabled, 1=worn/held, 2=worn/held/hotbar, 3=all inventory slots. */
    @Override
    public boolean shouldCharge(int mode, Slot slot) {
        validateMode(mode);
        return switch (slot) {
            case WORN, HELD -> mode >= 1;
            case HOTBAR -> mode >= 2;
            case INVENTORY -> mode == 3;
        };
    }

    @Override
    public int[] chargeOrder(double[] fill) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < fill.length; slot++) {
            // NaN is rejected outright; otherwise it would fail the fullness test below and be
            // silently dropped.
            if (Double.isNaN(fill[slot])) throw new IllegalArgumentException("Charge fraction must be a number");
            if (fill[slot] < 1.0D) slots.add(slot);
        }
        // Full stacks are not in the result; negative fractions are charged last.
        slots.sort(Comparator.comparingDouble((Integer slot) -> fill[slot] < 0 ? 2.0D : fill[slot])
                .thenComparingInt(slot -> slot));
        // Example: fill {0.5, 1.0, -1.0, 0.2} keeps slots 0, 2 and 3, sorts them by keys 0.5, 2.0
        // and 0.2, and returns [3, 0, 2]; equal fractions fall back to ascending slot index.
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }

    private void validateMode(int mode) {
        if (mode < 0 || mode >= modes())
            throw new IllegalArgumentException("Invalid capacitor charging mode");
    }

    private static final class CreativeStore implements EnergyStore {
        private static final EnergyLimits LIMITS = new EnergyLimits(Long.MAX_VALUE);
        @Override public long amount() { return Long.MAX_VALUE >> 1; }
        @Override public EnergyLimits limits() { return LIMITS; }
        /**
         * Insert and extract accept any non-negative request in full, whether simulated or not,
         * and never change the reported amount.
         */
        @Override public long insert(long request, boolean simulate) { return checked(request); }
        @Override public long extract(long request, boolean simulate) { return checked(request); }
        @Override public EnergyState snapshot() { return new EnergyState(amount(), LIMITS); }
        @Override public void restore(EnergyState state) {
            // Restoring is allowed only with a state equal to the current fixed snapshot, so saved
            // creative data round-trips while any other state throws.
            if (!snapshot().equals(state)) throw new IllegalArgumentException("Creative capacitor state is immutable");
        }
        @Override public void configure(EnergyLimits limits) {
            if (!LIMITS.equals(limits)) throw new IllegalArgumentException("Creative capacitor limits are immutable");
        }
        private static long checked(long request) {
            if (request < 0) throw new IllegalArgumentException("Negative energy request");
            return request;
        }
    }
}
