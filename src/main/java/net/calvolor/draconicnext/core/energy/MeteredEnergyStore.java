/*
 * Stores energy with metered transfers: the receive and extract rates act as budgets that real
 * transfers spend down. Only refill, configure or construction reset the budgets to the full
 * limits, so the caller sets the length of a metering period by when it calls refill. Simulated
 * calls are checked against the remaining budget without spending it. rollbackPoint captures
 * amount, limits and both budgets so a batch of transfers can be undone.
 */
package net.calvolor.draconicnext.core.energy;

import java.util.Objects;

import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;

/** Energy storage whose transfer budgets are spent by transfers and reset by {@link #refill()}. */
final class MeteredEnergyStore implements EnergyStore {
    private long amount;
    private EnergyLimits limits;
    private long receiveBudget;
    private long extractBudget;

    MeteredEnergyStore(EnergyLimits limits) {
        this.limits = Objects.requireNonNull(limits);
        // Without this first refill both budgets would start at zero, and every transfer would
        // return 0 until refill is called.
        refill();
    }

    void refill() {
        receiveBudget = limits.receive();
        extractBudget = limits.extract();
    }

    @Override public long amount() { return amount; }
    @Override public EnergyLimits limits() { return limits; }

    @Override public long insert(long requested, boolean simulate) {
        if (requested < 0) throw new IllegalArgumentException("Energy request must be non-negative");
        // With a receive limit of 100, inserting 60 and then 60 before a refill accepts 60 and
        // then 40, since the budget has dropped to 40.
        long accepted = Math.min(requested, Math.min(receiveBudget, limits.capacity() - amount));
        if (!simulate) { amount += accepted; receiveBudget -= accepted; }
        return accepted;
    }

    @Override public long extract(long requested, boolean simulate) {
        if (requested < 0) throw new IllegalArgumentException("Energy request must be non-negative");
        long extracted = Math.min(requested, Math.min(extractBudget, amount));
        if (!simulate) { amount -= extracted; extractBudget -= extracted; }
        return extracted;
    }

    @Override public EnergyState snapshot() { return new EnergyState(amount, limits); }
    @Override public void restore(EnergyState state) {
        Objects.requireNonNull(state);
        amount = state.amount();
        limits = state.limits();
        // Budgets are only clipped to the restored limits, not refilled, so a restore cannot grant
        // extra transfer within the current period.
        receiveBudget = Math.min(receiveBudget, limits.receive());
        extractBudget = Math.min(extractBudget, limits.extract());
    }

    @Override public Runnable rollbackPoint() {
        long savedAmount = amount;
        long savedReceive = receiveBudget;
        long savedExtract = extractBudget;
        EnergyLimits savedLimits = limits;
        return () -> {
            amount = savedAmount;
            limits = savedLimits;
            receiveBudget = savedReceive;
            extractBudget = savedExtract;
        };
    }

    @Override public void configure(EnergyLimits limits) {
        this.limits = Objects.requireNonNull(limits);
        amount = Math.min(amount, limits.capacity());
        refill();
    }
}
