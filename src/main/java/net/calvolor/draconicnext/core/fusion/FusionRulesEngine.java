/*
 * Supplies the fixed numbers the fusion code works from: injector reach and the focus cone,
 * per-tier energy intake, an even split of energy across injectors, fusing time from recipe and
 * injector tiers, and a comparator level for a controller phase. Every tier argument passes
 * through checkTier against TIERS before it indexes a table.
 */
package net.calvolor.draconicnext.core.fusion;

import net.calvolor.draconicnext.api.fusion.FusionController;
import net.calvolor.draconicnext.api.fusion.FusionRules;

/**
 * The reference {@link FusionRules}. Integer arithmetic with tier-indexed tables.
 */
public final class FusionRulesEngine implements FusionRules {
    private static final int[] REACH = {6, 9, 12, 16};
    /** Closest forward distance that is still in focus. */
    private static final int MIN_FORWARD = 2;
    private static final long[] INTAKE = {4000L, 24000L, 144000L, 864000L};
    /** Fusion time at a recipe's own tier, per tier, before headroom. */
    private static final int[] FUSING_BASE = {60, 90, 120, 160};
    private static final int FUSING_FLOOR = 40;

    @Override public int maxReach() {
        // The last entry is the largest reach in the table.
        return REACH[3];
    }

    @Override public int reach(int tier) {
        return REACH[checkTier(tier)];
    }

    @Override public int coneHalfWidth(int forward) {
        if (forward < 0) {
            throw new IllegalArgumentException("Forward distance must be non-negative");
        }
        // The cone widens by one every four blocks forward: distances 0 to 3 give 1, 4 to 7 give
        // 2, and 12 gives 4.
        return 1 + forward / 4;
    }

    @Override public boolean inFocus(int tier, int forward, int lateralA, int lateralB) {
        if (forward < MIN_FORWARD || forward > reach(tier)) {
            return false;
        }
        int width = coneHalfWidth(forward);
        // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative and
        // passing the test.
        return Math.abs((long) lateralA) <= width && Math.abs((long) lateralB) <= width;
    }

    @Override public long intakeRate(int tier) {
        return INTAKE[checkTier(tier)];
    }

    @Override public long share(long energy, int injectors, int index) {
        if (energy < 0 || injectors < 1 || index < 0 || index >= injectors) {
            throw new IllegalArgumentException("Invalid fusion share request");
        }
        // The remainder goes one unit each to the lowest indices, so 10 over 3 gives 4, 3, 3 and
        // the shares always sum to energy.
        return energy / injectors + (index < energy % injectors ? 1 : 0);
    }

    @Override public int fusingTicks(int recipeTier, int injectorTier) {
        checkTier(recipeTier);
        checkTier(injectorTier);
        if (injectorTier < recipeTier) {
            throw new IllegalArgumentException("Injectors below the recipe tier cannot fuse");
        }
        // Each tier of headroom above the recipe trims 20%, down to the floor.
        int headroom = injectorTier - recipeTier;
        // A tier-1 recipe on tier-3 injectors has headroom 2 and takes 90 * 3 / 5 = 54 ticks; a
        // tier-0 recipe with headroom 3 computes 60 * 2 / 5 = 24, which the floor raises to 40.
        return Math.max(FUSING_FLOOR, FUSING_BASE[recipeTier] * (5 - headroom) / 5);
    }

    @Override public int comparator(FusionController.Phase phase, double progress, boolean outputWaiting,
            boolean canStart) {
        // NaN counts as no progress, and anything else is clamped to 0..1 before scaling.
        double p = Double.isNaN(progress) ? 0.0 : Math.clamp(progress, 0.0, 1.0);
        return switch (phase) {
            case CHARGING -> 2 + (int) Math.floor(6 * p);   // 2..8
            case FUSING -> 9 + (int) Math.floor(5 * p);     // 9..14
            case READY -> 14;
            // An idle controller shows 15 while output waits, 1 when a fusion could start,
            // otherwise 0; READY shares 14 with the top of FUSING.
            case IDLE -> outputWaiting ? 15 : canStart ? 1 : 0;
        };
    }

    private static int checkTier(int tier) {
        if (tier < 0 || tier >= TIERS) {
            throw new IllegalArgumentException("Unknown fusion tier " + tier);
        }
        return tier;
    }
}
