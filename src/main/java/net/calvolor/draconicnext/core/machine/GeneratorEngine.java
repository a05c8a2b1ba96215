/*
 * Models a fuel-burning generator: refuel loads a burn time, and each unpowered tick burns part of
 * it into an internal energy store. Heat builds while burning and raises yield; redstone power
 * pauses burning and lets heat fall. snapshot and restore carry fuel, heat and stored energy
 * together.
 */
package net.calvolor.draconicnext.core.machine;

import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machine.GeneratorController;
import net.calvolor.draconicnext.api.machine.GeneratorState;
import net.calvolor.draconicnext.core.energy.LongEnergyStore;

public final class GeneratorEngine implements GeneratorController {
    /**
     * Capacity 200,000, with no external insertion and an extraction limit of 4,000.
     */
    private static final EnergyLimits LIMITS =
            new EnergyLimits(200_000, 0, 4_000);
    private static final int MAX_BURN = 5,
            HEAT_GAIN = 25, HEAT_LOSS = 8, COLD_YIELD = 12, WARM_BONUS = 12;
    private static final long REFUEL_BELOW = 900;

    private final EnergyStore energy = new LongEnergyStore(LIMITS);
    private int remaining, duration, heat;

    @Override
    public EnergyStore energy() {
        return energy;
    }

    @Override
    public int heat() {
        return heat;
    }

    @Override
    public boolean needsFuel(boolean powered) {
        // Fuel is requested only when unpowered, empty, and under 90% full. Scaling by 1,000 keeps
        // the comparison in whole numbers.
        return !powered && remaining == 0
                && energy.amount() * 1_000 < LIMITS.capacity() * REFUEL_BELOW;
    }

    @Override
    public void refuel(int fuelTicks) {
        if (fuelTicks <= 0) throw new IllegalArgumentException("Fuel must burn for a positive number of ticks");
        if (remaining > 0) throw new IllegalStateException("Generator already has burning fuel");
        remaining = fuelTicks;
        duration = fuelTicks;
    }

    @Override
    public long tick(boolean powered) {
        var capacity = LIMITS.capacity() - energy.amount();
        if (powered || remaining == 0 || capacity == 0) {
            // Heat falls by 8 per tick while idle, full or powered.
            heat = Math.max(0, heat - HEAT_LOSS);
            return 0;
        }

        var burned = Math.min(remaining, burnRate(capacity));
        // Yield per burnt unit is 12 + 0.012 × heat. Example: heat 500 and 5 burned give 5 × 18 =
        // 90.
        var produced = (long) burned * (COLD_YIELD * 1_000 + WARM_BONUS * heat) / 1_000;
        // Output beyond free space is discarded and not kept for later.
        var accepted = Math.min(capacity, produced);

        remaining -= burned;
        if (remaining == 0) duration = 0;
        heat = Math.min(MAX_HEAT, heat + HEAT_GAIN);
        // The store is rewritten through restore because its insertion limit is zero.
        energy.restore(new EnergyState(energy.amount() + accepted, LIMITS));
        return accepted;
    }

    private static int burnRate(long capacity) {
        if (capacity * 2 >= LIMITS.capacity()) return MAX_BURN;
        // Full rate applies while at least half empty; beyond that the rate is ceil(10 × free /
        // 200,000), minimum 1. Example: 30,000 free burns 2.
        return (int) Math.max(1, Math.ceilDiv(MAX_BURN * 2 * capacity, LIMITS.capacity()));
    }

    @Override
    public GeneratorState snapshot() {
        return new GeneratorState(GeneratorState.SCHEMA, remaining, duration, heat, energy.snapshot());
    }

    @Override
    public void restore(GeneratorState state) {
        // A saved state is rejected unless its energy limits match these exactly.
        if (!state.energy().limits().equals(LIMITS))
            throw new IllegalArgumentException("Invalid generator energy limits");
        energy.restore(state.energy());
        remaining = state.fuelRemaining();
        duration = state.fuelDuration();
        heat = state.heat();
    }
}
