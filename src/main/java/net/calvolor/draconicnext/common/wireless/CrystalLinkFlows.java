/*
 * Keeps a per-link exponential moving average of the energy moved each tick. record adds up the
 * energy moved during a tick. endTick, called once after that, blends the totals into the averages
 * and clears them. average and levels read the smoothed values for display.
 */
package net.calvolor.draconicnext.common.wireless;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calvolor.draconicnext.api.crystal.CrystalController;
import net.calvolor.draconicnext.api.crystal.GridPosition;

/** Exponential moving average of the energy moved over each link per tick. */
public final class CrystalLinkFlows {
    /**
     * Each tick weighs the new total at 1/8. A steady 800 per tick from zero gives 100, then
     * 187.5, and so on, approaching 800.
     */
    private static final double WEIGHT = 0.125D;

    private final Map<GridPosition, Double> averages = new HashMap<>();
    private final Map<GridPosition, Long> pending = new HashMap<>();

    public void record(GridPosition link, long moved) {
        if (moved > 0L) {
            // Ignores zero or negative amounts, and adds saturating at Long.MAX_VALUE instead of
            // wrapping negative.
            this.pending.merge(link, moved, (a, b) -> a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b);
        }
    }

    public void endTick(List<GridPosition> links) {
        // Forgets links that are no longer listed. A link with no recorded transfer this tick
        // still decays toward zero.
        this.averages.keySet().retainAll(links);
        for (GridPosition link : links) {
            double moved = this.pending.getOrDefault(link, 0L);
            double average = this.averages.getOrDefault(link, 0.0D);
            average += (moved - average) * WEIGHT;
            // Averages below 0.01 are removed, so idle links leave the map.
            if (average < 0.01D) {
                this.averages.remove(link);
            } else {
                this.averages.put(link, average);
            }
        }
        this.pending.clear();
    }

    public long average(GridPosition link) {
        // The small epsilon lets a value like 99.99999999995, left by floating-point rounding,
        // floor to 100 instead of 99.
        return (long) Math.floor(this.averages.getOrDefault(link, 0.0D) + 1e-09);
    }

    /**
     * Returns one level per link, in the order of the given list.
     */
    public int[] levels(List<GridPosition> links, long maxTransfer) {
        int[] levels = new int[links.size()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = CrystalController.flowLevel(this.averages.getOrDefault(links.get(i), 0.0D), maxTransfer);
        }
        return levels;
    }
}
