package net.calvolor.draconicnext.core.world;

import java.util.Arrays;

import net.calvolor.draconicnext.api.world.WorldgenRules;

/**
 * The core's collapse order, planned once per island and then doled out in bounded budgets.
 *
 * <p>Columns are ordered from the outside in by a noise-bent destruction front, and the
 * budget is charged in blocks of each column's collapse span.</p>
 */
final class ImplosionPlanner implements WorldgenRules.ImplosionSchedule {
    /** Low bits of each sort key that hold the column's original index. */
    private static final int INDEX_BITS = 22;

    private final WorldgenRules.IslandShape island;
    /** Set when the island is the generated model, which answers collapse spans directly. */
    private final ChaosIslandModel model;
    private final short[] dxs;
    private final short[] dzs;
    /**
     * Where the destruction front stands when each column is reached. Non-increasing in
     * schedule order, so the front never retracts.
     */
    private final float[] fronts;
    /** Collapse span per column, resolved lazily on first use. */
    private final int[] lows;
    private final int[] highs;
    private final boolean[] resolved;

    ImplosionPlanner(WorldgenRules.IslandShape island) {
        this.island = island;
        model = island instanceof ChaosIslandModel chaos ? chaos : null;
        int reach = model != null ? model.contentReach() : island.reach();
        // Offsets are stored as shorts, so the reach must fit.
        if (reach >= Short.MAX_VALUE) {
            throw new IllegalArgumentException("Island too large to plan");
        }
        // Angular and local noise bend the front so it does not sweep as a perfect circle.
        LatticeNoise legs = new LatticeNoise(island.seed() ^ 0x1a1b0001L);
        LatticeNoise coast = legs.fork(2L);
        // Disc area plus slack. The arrays double in size if it is exceeded.
        int estimate = (int) (Math.PI * (reach + 1) * (reach + 1)) + 16;
        long[] keys = new long[estimate];
        short[] rawX = new short[estimate];
        short[] rawZ = new short[estimate];
        float[] rawFront = new float[estimate];
        int count = 0;
        long reachSq = (long) reach * reach;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                if ((long) dx * dx + (long) dz * dz > reachSq) continue;
                double d = Math.sqrt((double) dx * dx + (double) dz * dz);
                double theta = Math.atan2(dz, dx);
                // The front is the distance pulled in by angular and local noise, clamped at zero.
                // A larger front is reached earlier.
                double front = Math.max(0.0,
                        d - 8.0 * Math.abs(legs.noise(Math.cos(theta) * 2.5, Math.sin(theta) * 2.5))
                                - 3.0 * coast.noise(dx / 24.0, dz / 24.0));
                if (count == keys.length) {
                    int grown = keys.length * 2;
                    keys = Arrays.copyOf(keys, grown);
                    rawX = Arrays.copyOf(rawX, grown);
                    rawZ = Arrays.copyOf(rawZ, grown);
                    rawFront = Arrays.copyOf(rawFront, grown);
                }
                rawX[count] = (short) dx;
                rawZ[count] = (short) dz;
                rawFront[count] = (float) front;
                // The offset keeps the key non-negative while the front stays below reach + 16.
                // The key is inverted so an ascending sort puts the outermost front first, at a
                // resolution of 1/256 block. For example, reach 100 and front 40 give 19456.
                long quantised = (long) ((reach + 16 - front) * 256.0);
                // The low bits carry the original index, so ties sort deterministically and the
                // source column can be recovered.
                keys[count] = (quantised << INDEX_BITS) | count;
                count++;
            }
        }
        // More columns than INDEX_BITS can hold would let the index spill into the key bits.
        if (count >= 1 << INDEX_BITS) {
            throw new IllegalArgumentException("Island too large to plan");
        }

        keys = Arrays.copyOf(keys, count);
        Arrays.sort(keys);
        dxs = new short[count];
        dzs = new short[count];
        fronts = new float[count];
        long mask = (1 << INDEX_BITS) - 1;
        float previous = Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int source = (int) (keys[i] & mask);
            dxs[i] = rawX[source];
            dzs[i] = rawZ[source];
            // A running minimum removes the small inversions that quantisation can leave, keeping
            // fronts non-increasing.
            previous = Math.min(previous, rawFront[source]);
            fronts[i] = previous;
        }
        lows = new int[count];
        highs = new int[count];
        resolved = new boolean[count];
    }

    @Override
    public int columns() {
        return dxs.length;
    }

    @Override
    public double front(int index) {
        return fronts[index];
    }

    @Override
    public int dx(int index) {
        return dxs[index];
    }

    @Override
    public int dz(int index) {
        return dzs[index];
    }

    @Override
    public int low(int index) {
        resolve(index);
        return lows[index];
    }

    @Override
    public int high(int index) {
        resolve(index);
        return highs[index];
    }

    @Override
    public int advance(int from, int blockBudget) {
        // Returns an exclusive end index.
        if (from >= dxs.length) return dxs.length;
        int index = from;
        long spent = 0;
        for (; index < dxs.length; index++) {
            resolve(index);
            // Charge the blocks in the span; an empty column still costs one.
            int cost = Math.max(1, highs[index] - lows[index] + 1);
            // The first column is always taken, even over budget, so every call makes progress.
            // For example, with a budget of 100 and costs 60 then 50, it returns from + 1.
            if (index > from && spent + cost > blockBudget) break;
            spent += cost;
        }
        return index;
    }

    private void resolve(int index) {
        if (resolved[index]) return;
        resolved[index] = true;

        int[] span;
        if (model != null) {
            span = model.collapseSpan(dxs[index], dzs[index]);
        } else {
            span = scan(dxs[index], dzs[index]);
        }
        if (span == null) {
            // Empty span: low above high.
            lows[index] = 1;
            highs[index] = 0;
        } else {
            lows[index] = span[0];
            highs[index] = span[1];
        }
    }

    /** Fallback for other island shapes: the column's solid extent, padded below and above. */
    private int[] scan(int dx, int dz) {
        // Entry i holds the material at dy = minDy + i.
        WorldgenRules.IslandMaterial[] column = new WorldgenRules.IslandMaterial[island.maxDy() - island.minDy() + 1];
        if (!island.column(dx, dz, column)) return null;
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int i = 0; i < column.length; i++) {
            if (column[i] != WorldgenRules.IslandMaterial.AIR) {
                low = Math.min(low, island.minDy() + i);
                high = Math.max(high, island.minDy() + i);
            }
        }
        // Pads the solid extent 3 blocks below and 44 above. An all-air column yields an empty
        // span.
        return low > high ? null : new int[] {low - 3, high + 15 + 29};
    }
}
