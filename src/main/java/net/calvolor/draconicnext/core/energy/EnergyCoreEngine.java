/*
 * Runs one multiblock energy core. It owns a metered store sized by tier, derives the required
 * shell blocks and their extent from the layout tables, and drives an IDLE to FORMING to ONLINE
 * lifecycle. Tier changes and restores reconfigure the store limits first and then rebuild the
 * layout, keeping structure, extent and shellRadius consistent with tier. tick is meant to be
 * called each game tick: it refills the store and advances formation, while activate and
 * deactivate move between phases. Stabilizer placement is checked through a caller-supplied probe,
 * against distances derived from the current extent.
 */
package net.calvolor.draconicnext.core.energy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.calvolor.draconicnext.api.crystal.GridPosition;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;
import net.calvolor.draconicnext.api.energy.EnergyCoreState;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyStore;

/** Energy core lifecycle and storage logic. */
public final class EnergyCoreEngine implements EnergyCoreController {
    /**
     * Indexed by tier minus one; tier 8 is bounded only by Long.MAX_VALUE.
     */
    static final long[] CAPACITY = {
            30_000_000L, 240_000_000L, 1_800_000_000L, 12_000_000_000L,
            90_000_000_000L, 640_000_000_000L, 4_800_000_000_000L,
            Long.MAX_VALUE
    };
    static final long BANDWIDTH_DIVISOR = 200L;
    /** Controller distance beyond the shell radius. */
    static final int PYLON_MARGIN = 14;
    /** The nearest stabilizer distance is the core extent plus this gap. */
    static final int STABILIZER_GAP = 2;
    /**
     * The farthest distance searched is the minimum plus this window, so nine distances are probed
     * per direction, both ends inclusive.
     */
    static final int STABILIZER_WINDOW = 8;
    private final boolean hardMode;
    private final MeteredEnergyStore energy;
    private int tier;
    private Phase phase = Phase.IDLE;
    private int formingTicks;
    /**
     * structure, extent and shellRadius are all derived by layout() and must be rebuilt whenever
     * tier changes.
     */
    private List<Requirement> structure;
    private int extent;
    private double shellRadius;

    public EnergyCoreEngine(int tier, boolean hardMode) {
        this.tier = checkedTier(tier);
        this.hardMode = hardMode;
        this.energy = new MeteredEnergyStore(limits(tier));
        layout();
    }

    private static int checkedTier(int tier) {
        if (tier < 1 || tier > 8) throw new IllegalArgumentException("Invalid energy core tier");
        return tier;
    }

    /** Receive and extract bandwidth are each limited to 1/200 of capacity per tick. */
    static EnergyLimits limits(int tier) {
        // Example: tier 1 holds 30,000,000 and gets 150,000 per tick each way; integer division
        // rounds the bandwidth down.
        long capacity = CAPACITY[checkedTier(tier) - 1];
        long bandwidth = capacity / BANDWIDTH_DIVISOR;
        return new EnergyLimits(capacity, bandwidth, bandwidth);
    }

    /**
     * extent is the largest per-axis distance of any required offset and shellRadius the largest
     * straight-line one; an empty layout leaves both at 0. Example: an offset (2, 1, 0) gives
     * extent 2 and radius sqrt(5).
     */
    private void layout() {
        structure = EnergyCoreLayouts.layout(tier, hardMode);
        int maxExtent = 0;
        int maxR2 = 0;
        for (Requirement requirement : structure) {
            GridPosition p = requirement.offset();
            maxExtent = Math.max(maxExtent, Math.max(Math.abs(p.x()), Math.max(Math.abs(p.y()), Math.abs(p.z()))));
            maxR2 = Math.max(maxR2, EnergyCoreLayouts.r2(p));
        }
        extent = maxExtent;
        shellRadius = Math.sqrt(maxR2);
    }

    @Override public int tier() { return tier; }
    @Override public Phase phase() { return phase; }
    @Override public double formingProgress() { return phase == Phase.ONLINE ? 1.0 : phase == Phase.FORMING ? formingTicks / 40.0 : 0.0; }
    @Override public EnergyStore energy() { return energy; }
    @Override public long bandwidth() { return energy.limits().receive(); }
    @Override public List<Requirement> structure() { return structure; }
    @Override public int extent() { return extent; }
    @Override public double shellRadius() { return shellRadius; }
    /**
     * Example: a shellRadius of sqrt(5) rounds up to 3, giving a reach of 17.
     */
    @Override public int pylonReach() { return (int) Math.ceil(shellRadius) + PYLON_MARGIN; }

    @Override
    public StabilizerRule stabilizerRule() {
        int min = extent + STABILIZER_GAP;
        // This rule asks for four stabilizers, one in each direction along two axes, with large
        // ones from tier 6 up; with extent 0 the search band runs from 2 to 10.
        return new StabilizerRule(4, tier >= 6, min, min + STABILIZER_WINDOW);
    }

    @Override
    public List<StabilizerAnchor> locateStabilizers(StabilizerProbe probe) {
        Objects.requireNonNull(probe);
        StabilizerRule rule = stabilizerRule();
        Axis[][] options = switch (rule.count()) {
            case 2 -> new Axis[][]{{Axis.X}, {Axis.Z}, {Axis.Y}};
            case 4 -> new Axis[][]{{Axis.X, Axis.Z}, {Axis.X, Axis.Y}, {Axis.Z, Axis.Y}};
            default -> new Axis[][]{{Axis.X, Axis.Z, Axis.Y}};
        };
        // Try each axis plan in order; the first whose anchors are all found
        // at one shared distance is the result.
        for (Axis[] axes : options) {
            List<StabilizerAnchor> anchors = new ArrayList<>();
            int distance = -1;
            boolean valid = true;
            // Each axis is probed in both directions. After one probe fails, the rest are skipped,
            // and the first anchor found sets the distance every later anchor must match.
            for (Axis axis : axes) for (int sign : new int[]{1, -1}) {
                if (!valid) continue;
                int found = nearest(probe, axis, sign, rule);
                if (found < 0 || distance >= 0 && found != distance) {
                    valid = false;
                    continue;
                }
                distance = found;
                anchors.add(new StabilizerAnchor(offset(axis, sign * found), axis));
            }
            // If no plan succeeds, an empty list signals failure.
            if (valid) return List.copyOf(anchors);
        }
        return List.of();
    }

    private static int nearest(StabilizerProbe probe, Axis axis, int sign, StabilizerRule rule) {
        StabilizerKind wanted = rule.large() ? StabilizerKind.large(axis) : StabilizerKind.SINGLE;
        // Scans outward from the nearest allowed distance. The first stabilizer of any kind
        // decides the result, so a wrong-kind stabilizer closer in hides a correct one further
        // out.
        for (int distance = rule.minDistance(); distance <= rule.maxDistance(); distance++) {
            StabilizerKind kind = probe.stabilizer(offset(axis, sign * distance));
            if (kind == StabilizerKind.NONE) continue;
            return kind == wanted ? distance : -1;
        }
        return -1;
    }

    private static GridPosition offset(Axis axis, int distance) {
        return switch (axis) {
            case X -> new GridPosition(distance, 0, 0);
            case Y -> new GridPosition(0, distance, 0);
            case Z -> new GridPosition(0, 0, distance);
        };
    }

    /** Only an idle core may change tier; downgrades fail while
     * stored energy exceeds the smaller limit. */
    @Override
    public boolean selectTier(int tier) {
        EnergyLimits limits = limits(tier);
        // limits(tier) has already thrown for an invalid tier. Example: a tier 2 core holding
        // 100,000,000 cannot drop to tier 1, whose capacity is 30,000,000.
        if (phase != Phase.IDLE || energy.amount() > limits.capacity()) return false;
        // The store is reconfigured before tier and layout change, so all three switch together
        // only after the checks pass.
        energy.configure(limits);
        this.tier = tier;
        layout();
        return true;
    }

    @Override
    public boolean activate(boolean structureValid) {
        if (!structureValid || phase != Phase.IDLE) return false;
        phase = Phase.FORMING;
        formingTicks = 0;
        return true;
    }

    @Override
    public Event tick(boolean structureValid) {
        // Refilling runs on every tick, before the phase checks, so it happens in every phase.
        energy.refill();
        if (phase != Phase.FORMING) return Event.NONE;
        // Losing the structure only cancels formation; an online core is not taken down here.
        if (!structureValid) {
            phase = Phase.IDLE;
            formingTicks = 0;
            return Event.NONE;
        }
        // Formation completes on the tick the counter reaches FORMING_TICKS, and the counter is
        // then pinned there.
        if (++formingTicks < EnergyCoreState.FORMING_TICKS) return Event.NONE;
        phase = Phase.ONLINE;
        formingTicks = EnergyCoreState.FORMING_TICKS;
        return Event.FORMED;
    }

    @Override
    public void deactivate() {
        phase = Phase.IDLE;
        formingTicks = 0;
    }

    @Override
    public int signal() {
        long amount = energy.amount();
        long capacity = energy.limits().capacity();
        // An empty store maps to 0 and only a full one to 15; otherwise the fill fraction maps
        // into 1 to 14. Example: half full gives floor(7.0) plus 1, which is 8, and the cap of 13
        // keeps nearly full stores at 14.
        if (amount <= 0 || capacity <= 0) return 0;
        if (amount >= capacity) return 15;
        return 1 + Math.min(13, (int) Math.floor(14.0D * ((double) amount / capacity)));
    }

    @Override
    public EnergyCoreState snapshot() {
        return new EnergyCoreState(EnergyCoreState.SCHEMA, tier, phase,
                phase == Phase.IDLE ? 0 : formingTicks, energy.snapshot());
    }

    @Override
    public void restore(EnergyCoreState state) {
        Objects.requireNonNull(state);
        // Limits are checked against the stated tier before anything is mutated, so a mismatched
        // state leaves the core unchanged; limits() also throws for an out-of-range tier.
        if (!state.energy().limits().equals(limits(state.tier())))
            throw new IllegalArgumentException("Energy core limits do not match tier");
        // The store takes the new tier's limits first and is only then given the saved energy
        // state.
        energy.configure(state.energy().limits());
        energy.restore(state.energy());
        tier = state.tier();
        phase = state.phase();
        // formingTicks is normalized from the phase: full for ONLINE, the saved count for FORMING,
        // and 0 for IDLE.
        formingTicks = phase == Phase.ONLINE ? EnergyCoreState.FORMING_TICKS : phase == Phase.FORMING ? state.formingTicks() : 0;
        layout();
    }
}
