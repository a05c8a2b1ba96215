/*
 * Drives an energy-fed grinder that attacks mobs while not redstone-powered. sweepDue paces sweeps
 * with a rest countdown. planSweep picks up to four affordable targets, lowest effective health
 * first. The caller then commits each strike's energy and reports kills to endSweep, which sets
 * the next rest. Both stores read and write one underlying energy value.
 */
package net.calvolor.draconicnext.core.machine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machine.GrinderController;
import net.calvolor.draconicnext.core.energy.LongEnergyStore;

public final class GrinderEngine implements GrinderController {
    private static final EnergyLimits LIMITS = new EnergyLimits(400_000, 25_000, 400_000);
    /**
     * The externally exposed limits keep the same capacity and receive rate but allow no
     * extraction.
     */
    private static final EnergyLimits INPUT = new EnergyLimits(LIMITS.capacity(), LIMITS.receive(), 0);
    private static final int STRIKES_PER_SWEEP = 4, REST_AFTER_KILL = 30, REST_WHEN_EMPTY = 80;
    private static final long STRIKE_BASE = 200;

    private final EnergyStore energy = new LongEnergyStore(LIMITS);
    private final int energyPerHeart;
    private int rest;
    /**
     * This is an insert-only view of the same store: reads, inserts and restores delegate to it.
     * Extraction always returns 0, and configure throws.
     */
    private final EnergyStore input = new EnergyStore() {
        @Override
        public long amount() {
            return energy.amount();
        }

        @Override
        public EnergyLimits limits() {
            return INPUT;
        }

        @Override
        public long insert(long requested, boolean simulate) {
            return energy.insert(requested, simulate);
        }

        @Override
        public long extract(long amount, boolean simulate) {
            if (amount < 0) throw new IllegalArgumentException("Negative energy request");
            return 0;
        }

        @Override
        public EnergyState snapshot() {
            return energy.snapshot();
        }

        @Override
        public void restore(EnergyState state) {
            energy.restore(state);
        }

        @Override
        public void configure(EnergyLimits limits) {
            throw new UnsupportedOperationException("Grinder input limits are fixed");
        }
    };

    public GrinderEngine(int energyPerHeart) {
        // The accepted cost per heart is 1 to 100,000.
        if (energyPerHeart < 1 || energyPerHeart > 100_000)
            throw new IllegalArgumentException("Invalid grinder energy cost");
        this.energyPerHeart = energyPerHeart;
    }

    @Override
    public EnergyStore energy() {
        return energy;
    }

    @Override
    public EnergyStore inputEnergy() {
        return input;
    }

    @Override
    public boolean active(boolean powered) {
        return !powered && energy.amount() > 0;
    }

    @Override
    public boolean sweepDue(boolean powered) {
        if (powered) return false;
        // Rest counts down only on unpowered calls. Powered calls return first, so the countdown
        // stays frozen.
        if (rest > 0) {
            rest--;
            return false;
        }
        return energy.amount() > 0;
    }

    @Override
    public long strikeCost(float health) {
        if (!Float.isFinite(health) || health <= 0) throw new IllegalArgumentException("Invalid target health");
        // Health is charged per heart, rounding up; absorption is not charged. Example: 15 health
        // at 1,000 per heart costs 200 + 8 × 1,000 = 8,200.
        return STRIKE_BASE + (long) energyPerHeart * (long) Math.ceil(health / 2);
    }

    @Override
    public List<Strike> planSweep(float[] health, float[] absorption) {
        if (health.length != absorption.length)
            throw new IllegalArgumentException("Mismatched grinder candidates");
        for (var extra : absorption) {
            if (!Float.isFinite(extra) || extra < 0) throw new IllegalArgumentException("Invalid target absorption");
        }
        // Targets are ordered by health plus absorption, with ties broken by index so the order is
        // deterministic.
        var candidates = IntStream.range(0, health.length)
                .boxed()
                .sorted(Comparator.comparingDouble((Integer index) -> health[index] + absorption[index])
                        .thenComparingInt(index -> index))
                .toList();
        var plan = new ArrayList<Strike>(STRIKES_PER_SWEEP);
        var remaining = energy.amount();
        for (var index : candidates) {
            if (plan.size() == STRIKES_PER_SWEEP) break;
            var energyCost = strikeCost(health[index]);
            // An unaffordable target is skipped rather than ending the plan, because a later
            // target may still fit.
            if (energyCost > remaining) continue;
            remaining -= energyCost;
            // Strike damage is 4 × (health + absorption) + 20. Example: 10 health with 4
            // absorption gives 76.
            plan.add(new Strike(index, energyCost, 4 * (health[index] + absorption[index]) + 20));
        }
        // Planning only reserves energy against a local running total; nothing is drawn until
        // commit.
        return List.copyOf(plan);
    }

    @Override
    public void commit(Strike strike) {
        // A strike costing more than the current store is rejected before extraction.
        if (strike.energy() < 0 || strike.energy() > energy.amount())
            throw new IllegalArgumentException("Invalid grinder strike");
        energy.extract(strike.energy(), false);
    }

    @Override
    public void endSweep(int kills) {
        if (kills < 0) throw new IllegalArgumentException("Negative kill count");
        // Rest is 30 ticks after any kill and 80 after an empty sweep.
        rest = kills > 0 ? REST_AFTER_KILL : REST_WHEN_EMPTY;
    }
}
