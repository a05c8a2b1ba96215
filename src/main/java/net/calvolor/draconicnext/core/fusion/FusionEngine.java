/*
 * Drives one fusion craft through the phases IDLE, CHARGING, FUSING and READY, with the plan, the
 * current phase and a tick counter as its shared state. start moves from IDLE to CHARGING. Each
 * tick call takes one charge per injector: CHARGING becomes FUSING once every injector holds its
 * share, and FUSING then returns a per-injector drain each tick until the rules' fusing time has
 * passed and the phase becomes READY. complete only works from READY and resets to IDLE, while
 * abort resets from any phase. snapshot and restore carry plan, phase and ticks, and restore
 * rejects tick counts outside the fusing time.
 */
package net.calvolor.draconicnext.core.fusion;

import java.util.Objects;

import net.calvolor.draconicnext.api.fusion.FusionController;
import net.calvolor.draconicnext.api.fusion.FusionPlan;
import net.calvolor.draconicnext.api.fusion.FusionRules;
import net.calvolor.draconicnext.api.fusion.FusionState;

/** Reference fusion controller using the {@link FusionRules} engine. */
public final class FusionEngine implements FusionController {
    private final FusionRules rules;
    /**
     * Set by start and cleared by abort; share, fusingTicks and check all read it, and share
     * throws while it is null.
     */
    private FusionPlan plan;
    private Phase phase = Phase.IDLE;
    /**
     * Fusing ticks completed so far; reset to 0 both on start and on entering FUSING.
     */
    private int ticks;

    public FusionEngine(FusionRules rules) {
        this.rules = Objects.requireNonNull(rules);
    }

    @Override
    public void start(FusionPlan plan) {
        Objects.requireNonNull(plan, "plan");
        // A READY fusion also blocks a new start until complete or abort returns the engine to
        // IDLE.
        if (phase != Phase.IDLE) {
            throw new IllegalStateException("Fusion is already active");
        }
        this.plan = plan;
        this.phase = Phase.CHARGING;
        this.ticks = 0;
    }

    @Override public long share(int index) {
        if (plan == null) {
            throw new IllegalStateException("No active fusion");
        }
        // The rules spread the plan's energy over the injectors, for example 10 over 3 injectors
        // gives 4, 3 and 3 for indices 0, 1 and 2.
        return rules.share(plan.energy(), plan.injectors(), index);
    }

    @Override public int fusingTicks() {
        return plan == null ? 0 : rules.fusingTicks(plan.recipeTier(), plan.injectorTier());
    }

    @Override public Step tick(long[] charges) {
        if (phase == Phase.IDLE) {
            // IDLE skips validation, so any array, even null, is accepted and nothing is drained.
            return new Step(Phase.IDLE, new long[0]);
        }
        check(charges);
        long[] drain = new long[charges.length];
        switch (phase) {
            case CHARGING -> {
                boolean full = true;
                // Stops at the first injector below its share; charging never drains, so the
                // returned drain stays all zeros even on the tick that switches to FUSING.
                for (int i = 0; i < charges.length && full; i++) {
                    full = charges[i] >= share(i);
                }
                if (full) {
                    phase = Phase.FUSING;
                    ticks = 0;
                }
            }
            case FUSING -> {
                int total = fusingTicks();
                int next = ticks + 1;
                for (int i = 0; i < charges.length; i++) {
                    long share = share(i);
                    // Draw the difference of the cumulative straight-line totals, capped
                    // by what the injector still holds.
                    drain[i] = Math.min(charges[i], drained(share, next, total) - drained(share, ticks, total));
                }
                // The counter advances even when an injector held less than its step, so fusing
                // time does not depend on how much was actually drained.
                ticks = next;
                // After READY, further ticks fall to the default branch and return all-zero
                // drains.
                if (ticks >= total) {
                    phase = Phase.READY;
                }
            }
            default -> {
            }
        }
        return new Step(phase, drain);
    }

    /**
     * Energy drawn by the end of tick {@code t} of {@code total}: the straight
     * line {@code share * t / total}, with the fractional remainder carried in
     * exact modular arithmetic. It ends on {@code share} at {@code t == total}.
     */
    private static long drained(long share, int t, int total) {
        // Splitting share into quotient and remainder keeps the multiplied term below total * t.
        // With share 100 and total 40, t = 1 gives 2 + 20/40 = 2, t = 2 gives 4 + 40/40 = 5, and t
        // = 40 gives 80 + 20 = 100, so the per-tick drains are 2, 3 and so on, summing to exactly
        // 100.
        return (share / total) * t + share % total * t / total;
    }

    @Override public double progress(long[] charges) {
        return switch (phase) {
            case IDLE -> 0.0;
            case CHARGING -> {
                check(charges);
                long charged = 0;
                for (int i = 0; i < charges.length; i++) {
                    // Charge above an injector's share is not counted: with shares 4, 3, 3 and
                    // charges 5, 1, 0, charged is 4 + 1 + 0 = 5, giving progress 0.5 of energy 10.
                    charged += Math.min(charges[i], share(i));
                }
                yield Math.min(1.0, (double) charged / plan.energy());
            }
            case FUSING -> Math.min(1.0, (double) ticks / fusingTicks());
            case READY -> 1.0;
        };
    }

    /**
     * Must only run while a plan is set, because it reads the plan's injector count.
     */
    private void check(long[] charges) {
        Objects.requireNonNull(charges, "charges");
        if (charges.length != plan.injectors()) {
            throw new IllegalArgumentException("Expected " + plan.injectors() + " injector charges");
        }
        for (long charge : charges) {
            if (charge < 0) {
                throw new IllegalArgumentException("Injector charge must be non-negative");
            }
        }
    }

    @Override public void abort() {
        plan = null;
        phase = Phase.IDLE;
        ticks = 0;
    }

    @Override public void complete() {
        if (phase != Phase.READY) {
            throw new IllegalStateException("Fusion is not ready to commit");
        }
        // Clearing through abort means a committed fusion leaves no plan, phase or tick count
        // behind.
        abort();
    }

    @Override public Phase phase() {
        return phase;
    }

    @Override public FusionPlan plan() {
        return plan;
    }

    @Override public FusionState snapshot() {
        return new FusionState(plan, phase, ticks);
    }

    @Override public void restore(FusionState state) {
        Objects.requireNonNull(state, "state");
        if (state.plan() != null) {
            int total = rules.fusingTicks(state.plan().recipeTier(), state.plan().injectorTier());
            // With a fusing time of 40, ticks of 41 are rejected in any phase, and READY needs
            // exactly 40. A state without a plan skips these checks.
            if (state.ticks() > total || state.phase() == Phase.READY && state.ticks() != total) {
                throw new IllegalArgumentException("Fusion progress outside the fusing time");
            }
        }
        plan = state.plan();
        phase = state.phase();
        ticks = state.ticks();
    }
}
