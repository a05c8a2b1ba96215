package net.calvolor.draconicnext.core.reactor;

import java.util.Arrays;
import java.util.Objects;

import net.calvolor.draconicnext.api.reactor.ExplosionPlan;

/**
 * The draconic reactor's explosion, planned cell by cell and then written as the wave passes.
 *
 * <p>Planning walks the blast sphere in integer distance shells, a bounded slice of work at a
 * time. Each finished shell is ordered by exact squared distance with a counting sort, so the
 * whole plan is nearest first and {@link #apply} only has to follow a cursor. From the inside
 * out: a cleared core with a ragged edge, whose reach shrinks for harder blocks; a thin lining
 * of lava, magma and obsidian; a band where exposed blocks are scorched and the rim is strewn
 * with ejecta. Fluids and loose blocks next to the crater settle once the wave has passed.
 * Immune blocks are never touched, and everything follows from the spec's seed.</p>
 */
public final class BlastLattice implements ExplosionPlan {
    /** Largest radius the packed cell offsets can hold. */
    static final int MAX_RADIUS = 4095;
    static final double CLEAR_FRACTION = 0.6;
    static final double RAGGEDNESS = 0.12;
    static final double NOISE_FREQUENCY = 2.2;
    static final double JITTER = 1.0;
    static final double SCORCH_FRACTION = 0.9;
    static final double HARDENING = 0.4;
    static final double HARDNESS_HALF = 60.0;
    static final double SURVIVOR_RESISTANCE = 600.0;
    static final double SHIELDING = 20.0;
    static final double MIN_EXPOSURE = 1.0e-3;
    static final double MOLTEN_CHANCE = 0.05;
    static final double MAGMA_CHANCE = 0.25;
    static final double EJECTA_CHANCE = 0.45;
    static final double BURN_FRACTION = 0.8;

    private static final int AXIS_BITS = 13;
    private static final int AXIS_OFFSET = 1 << (AXIS_BITS - 1);
    private static final long AXIS_MASK = (1L << AXIS_BITS) - 1;
    private static final int KEY_SHIFT = 3 + 3 * AXIS_BITS;
    private static final long CELL_MASK = (1L << KEY_SHIFT) - 1;
    private static final Effect[] EFFECTS = Effect.values();
    private static final int[][] NEIGHBOURS = {{0, 1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, -1, 0}};

    private final Spec spec;
    private final BlockProbe probe;
    private final int radius;
    private final int lastShell;
    private final double lining;
    private final double ejectaBand;
    /** The smallest and largest clear reach any direction can have, before hardness. */
    private final double minReach;
    private final double maxReach;
    private final long noiseSeed;
    private final long jitterSeed;
    private final long rollSeed;

    private final Cells writes = new Cells();
    private final Cells settles = new Cells();
    private Cells shellWrites = new Cells();
    private Cells shellSettles = new Cells();
    private int[] counts;

    private boolean planned;
    private long work;
    private int shell;
    private int shellHigh;
    private int cursorX;
    private int cursorY;
    private int cursorYEnd;
    private int nextWrite;
    private int nextSettle;

    public BlastLattice(Spec spec, BlockProbe probe) {
        this.spec = Objects.requireNonNull(spec);
        this.probe = Objects.requireNonNull(probe);
        radius = spec.radius();
        if (radius > MAX_RADIUS) {
            throw new IllegalArgumentException("Explosion radius too large to plan: " + radius);
        }
        lining = Math.clamp(radius * 0.03, 1.5, 6.0);
        ejectaBand = Math.max(3.0, radius * 0.12);
        minReach = radius * CLEAR_FRACTION * (1.0 - RAGGEDNESS) - JITTER;
        maxReach = radius * CLEAR_FRACTION * (1.0 + RAGGEDNESS) + JITTER;
        noiseSeed = mix(spec.seed() ^ 0x5eed0001L);
        jitterSeed = mix(spec.seed() ^ 0x5eed0002L);
        rollSeed = mix(spec.seed() ^ 0x5eed0003L);
        double outer = Math.max(radius * SCORCH_FRACTION * (1.0 + RAGGEDNESS / 2.0), maxReach + lining + ejectaBand);
        lastShell = (int) Math.min(radius, Math.ceil(outer));
        counts = new int[2 * radius + 3];
        planned = radius == 0;
        if (!planned) beginShell(0);
    }

    /** Plans about {@code budget} units of work; true once planning is done. */
    @Override
    public boolean plan(int budget) {
        long start = work;
        while (!planned && work - start < Math.max(1, budget)) {
            if (cursorX > shell) {
                finishShell();
                if (shell >= lastShell) {
                    planned = true;
                    shellWrites = shellSettles = null;
                    counts = null;
                } else {
                    beginShell(shell + 1);
                }
            } else if (cursorY > cursorYEnd) {
                work++;
                if (++cursorX <= shell) beginRow();
            } else {
                planColumn(cursorX, cursorY++);
            }
        }
        return planned;
    }

    /** Whether every cell has been planned. */
    @Override
    public boolean planned() {
        return planned;
    }

    /** The blast radius in blocks. */
    @Override
    public int radius() {
        return radius;
    }

    /** Emits the planned writes the wave front has reached, nearest first; returns the work spent. */
    @Override
    public int apply(double front, int budget, Sink out) {
        if (!planned || !(front >= 0.0)) return 0;
        double reachSq = front * front;
        int spent = 0;
        while (spent < budget && nextWrite < writes.size) {
            long cell = writes.get(nextWrite);
            if (distanceSq(cell) > reachSq) return spent;
            emit(cell, out);
            nextWrite++;
            spent += WRITE_COST;
        }
        // Fluids and falling blocks settle only after the wave has crossed the whole field.
        if (nextWrite < writes.size || front < radius) return spent;
        while (spent < budget && nextSettle < settles.size) {
            emit(settles.get(nextSettle++), out);
            spent += WRITE_COST;
        }
        return spent;
    }

    /** Whether planning is done and every planned write has been emitted. */
    @Override
    public boolean applied() {
        return planned && nextWrite >= writes.size && nextSettle >= settles.size;
    }

    /** The blast's effect on an entity centred at (x, y, z). */
    @Override
    public Impact impact(double x, double y, double z) {
        if (radius == 0) return Impact.NONE;
        double cx = spec.x() + 0.5, cy = spec.y() + 0.5, cz = spec.z() + 0.5;
        double distance = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz));
        if (!(distance < radius)) return Impact.NONE;
        double exposure = (1.0 - distance / radius) * transmission(cx, cy, cz, x, y, z, distance);
        if (exposure < MIN_EXPOSURE) return Impact.NONE;
        float damage = (float) (exposure * Math.min(1000.0, 40.0 + 4.0 * radius));
        double push = exposure * Math.min(6.0, 1.5 + radius / 60.0);
        int burnTicks = distance <= radius * BURN_FRACTION ? (int) Math.round(60.0 + 540.0 * exposure) : 0;
        return new Impact(exposure, damage, push, burnTicks);
    }

    /** Fraction of the blast that reaches the point through the blocks that will remain. */
    private double transmission(double cx, double cy, double cz, double x, double y, double z, double distance) {
        int steps = (int) Math.ceil(distance * 2.0);
        int endX = (int) Math.floor(x), endY = (int) Math.floor(y), endZ = (int) Math.floor(z);
        int px = spec.x(), py = spec.y(), pz = spec.z();
        double transmission = 1.0;
        // March from the core toward the point, skipping the core's cell and the point's own cell.
        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;
            int bx = (int) Math.floor(cx + (x - cx) * t);
            int by = (int) Math.floor(cy + (y - cy) * t);
            int bz = (int) Math.floor(cz + (z - cz) * t);
            if (bx == endX && by == endY && bz == endZ) break;
            if (bx == px && by == py && bz == pz) continue;
            px = bx;
            py = by;
            pz = bz;
            Kind kind = kindAt(bx, by, bz);
            if (kind == Kind.AIR || kind == Kind.LIQUID) continue;
            if (kind == Kind.IMMUNE) return 0.0;
            double resistance = probe.resistance(bx, by, bz);
            if (clears(bx - spec.x(), by - spec.y(), bz - spec.z(), kind, resistance)) continue;
            transmission *= Math.exp(-resistance / SHIELDING);
            if (transmission < MIN_EXPOSURE) return 0.0;
        }
        return transmission;
    }

    private void beginShell(int d) {
        shell = d;
        shellHigh = (int) Math.min((long) (d + 1) * (d + 1) - 1, (long) radius * radius);
        cursorX = -d;
        beginRow();
    }

    private void beginRow() {
        int span = isqrt(shellHigh - cursorX * cursorX);
        cursorY = Math.max(-span, probe.minY() - spec.y());
        cursorYEnd = Math.min(span, probe.maxY() - spec.y());
    }

    /** Plans the cells of the current shell in the column through (dx, dy), both sides of z. */
    private void planColumn(int dx, int dy) {
        int flat = dx * dx + dy * dy;
        int low = shell * shell - flat;
        int dzMin = low <= 0 ? 0 : isqrt(low - 1) + 1;
        int dzMax = isqrt(shellHigh - flat);
        work++;
        for (int dz = dzMin; dz <= dzMax; dz++) {
            planCell(dx, dy, dz);
            if (dz != 0) planCell(dx, dy, -dz);
        }
    }

    private void planCell(int dx, int dy, int dz) {
        int x = spec.x() + dx, y = spec.y() + dy, z = spec.z() + dz;
        Kind kind = kindAt(x, y, z);
        work++;
        if (kind == Kind.IMMUNE) return;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (kind == Kind.AIR) {
            if (d > minReach + lining && d <= maxReach + lining + ejectaBand) planEjecta(dx, dy, dz, d);
            return;
        }
        double resistance = resistanceOf(kind, x, y, z);
        double keep = keep(kind, resistance);
        // Deep in the core no direction can spare the block, so the noise is skipped.
        if (d <= minReach * keep) {
            add(shellWrites, dx, dy, dz, Effect.CLEAR);
            return;
        }
        double noise = ragged(dx, dy, dz);
        double reach = clearReach(noise, x, y, z);
        if (d <= reach * keep) {
            add(shellWrites, dx, dy, dz, Effect.CLEAR);
        } else if (kind != Kind.SOLID) {
            if (d <= reach + 2.0 * JITTER + 1.0 && nextToCleared(dx, dy, dz)) {
                add(shellSettles, dx, dy, dz, Effect.SETTLE);
            }
        } else if (resistance >= SURVIVOR_RESISTANCE) {
            // Hard blocks that outlasted the core are left as they are.
        } else if (d <= reach + lining) {
            double roll = unit(rollSeed, x, y, z);
            double heat = 1.0 - Math.max(0.0, d - reach) / lining;
            Effect effect = roll < MOLTEN_CHANCE * heat ? Effect.MOLTEN
                    : roll < MAGMA_CHANCE ? Effect.MAGMA : Effect.VITRIFY;
            add(shellWrites, dx, dy, dz, effect);
        } else {
            double inner = reach + lining;
            double outer = scorchReach(noise);
            double chance = 0.9 - 0.6 * (d - inner) / Math.max(1.0, outer - inner);
            if (d <= outer && unit(rollSeed, x, y, z) < chance && exposed(x, y, z)) {
                add(shellWrites, dx, dy, dz, Effect.SCORCH);
            }
        }
    }

    /** Strews debris on solid ground just outside the crater's lining. */
    private void planEjecta(int dx, int dy, int dz, double d) {
        int x = spec.x() + dx, y = spec.y() + dy, z = spec.z() + dz;
        double roll = unit(rollSeed, x, y, z);
        if (roll >= EJECTA_CHANCE) return;
        double noise = ragged(dx, dy, dz);
        double inner = clearReach(noise, x, y, z) + lining;
        if (d <= inner || d > Math.min(inner + ejectaBand, scorchReach(noise))) return;
        if (roll >= EJECTA_CHANCE * (1.0 - (d - inner) / ejectaBand)) return;
        Kind below = kindAt(x, y - 1, z);
        if (below != Kind.SOLID && below != Kind.LOOSE) return;
        if (clears(dx, dy - 1, dz, below, resistanceOf(below, x, y - 1, z))) return;
        add(shellWrites, dx, dy, dz, Effect.EJECTA);
    }

    private boolean nextToCleared(int dx, int dy, int dz) {
        long limit = (long) radius * radius;
        for (int[] n : NEIGHBOURS) {
            int nx = dx + n[0], ny = dy + n[1], nz = dz + n[2];
            if ((long) nx * nx + (long) ny * ny + (long) nz * nz > limit) continue;
            int x = spec.x() + nx, y = spec.y() + ny, z = spec.z() + nz;
            Kind kind = kindAt(x, y, z);
            if (kind != Kind.AIR && kind != Kind.IMMUNE && clears(nx, ny, nz, kind, resistanceOf(kind, x, y, z))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the block touches open air and so takes the heat. */
    private boolean exposed(int x, int y, int z) {
        for (int[] n : NEIGHBOURS) {
            if (kindAt(x + n[0], y + n[1], z + n[2]) == Kind.AIR) return true;
        }
        return false;
    }

    /** Whether the blast clears a block of this kind and resistance at the offset. */
    private boolean clears(int dx, int dy, int dz, Kind kind, double resistance) {
        if (kind == Kind.AIR || kind == Kind.IMMUNE) return false;
        double d = Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
        if (d > radius) return false;
        return d <= clearReach(ragged(dx, dy, dz), spec.x() + dx, spec.y() + dy, spec.z() + dz) * keep(kind, resistance);
    }

    /** Share of the clear reach a block keeps: harder blocks survive nearer the edge. */
    private static double keep(Kind kind, double resistance) {
        if (kind == Kind.LIQUID || resistance <= 0.0) return 1.0;
        return 1.0 - HARDENING * resistance / (resistance + HARDNESS_HALF);
    }

    /** The cleared core's reach for a direction's noise, with a ragged edge at the cell (x, y, z). */
    private double clearReach(double noise, int x, int y, int z) {
        double jitter = (unit(jitterSeed, x, y, z) * 2.0 - 1.0) * JITTER;
        return radius * CLEAR_FRACTION * (1.0 + RAGGEDNESS * noise) + jitter;
    }

    private double scorchReach(double noise) {
        return Math.min(radius, radius * SCORCH_FRACTION * (1.0 + 0.5 * RAGGEDNESS * noise));
    }

    /** Smooth noise over the direction of the offset, about -1..1. */
    private double ragged(int dx, int dy, int dz) {
        double length = Math.sqrt((double) dx * dx + (double) dy * dy + (double) dz * dz);
        if (length == 0.0) return 0.0;
        double scale = NOISE_FREQUENCY / length;
        double x = dx * scale + 16.0, y = dy * scale + 16.0, z = dz * scale + 16.0;
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        double fx = fade(x - ix), fy = fade(y - iy), fz = fade(z - iz);
        double sum = 0.0;
        for (int corner = 0; corner < 8; corner++) {
            int ox = corner & 1, oy = corner >> 1 & 1, oz = corner >> 2 & 1;
            double weight = (ox == 1 ? fx : 1.0 - fx) * (oy == 1 ? fy : 1.0 - fy) * (oz == 1 ? fz : 1.0 - fz);
            sum += weight * (unit(noiseSeed, ix + ox, iy + oy, iz + oz) * 2.0 - 1.0);
        }
        return sum;
    }

    private static double fade(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    /** A uniform value in [0, 1) fixed by the salted seed and the cell. */
    private static double unit(long seed, int x, int y, int z) {
        long h = mix(seed + x * 0x9E3779B97F4A7C15L + y * 0xC2B2AE3D27D4EB4FL + z * 0x165667B19E3779F9L);
        return (h >>> 11) * 0x1.0p-53;
    }

    private static long mix(long h) {
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** Reads a block kind, counting the read; outside the build height is air. */
    private Kind kindAt(int x, int y, int z) {
        if (y < probe.minY() || y > probe.maxY()) return Kind.AIR;
        work++;
        return probe.kind(x, y, z);
    }

    private double resistanceOf(Kind kind, int x, int y, int z) {
        if (kind == Kind.AIR || kind == Kind.LIQUID) return 0.0;
        work++;
        return probe.resistance(x, y, z);
    }

    private void add(Cells target, int dx, int dy, int dz, Effect effect) {
        long key = dx * dx + dy * dy + dz * dz - shell * shell;
        target.add(key << KEY_SHIFT | pack(dx, dy, dz, effect));
    }

    /** Appends the finished shell to the plan, ordered by squared distance. */
    private void finishShell() {
        int range = shellHigh - shell * shell + 1;
        sortInto(shellWrites, writes, range);
        sortInto(shellSettles, settles, range);
    }

    private void sortInto(Cells source, Cells target, int range) {
        if (source.size == 0) return;
        Arrays.fill(counts, 0, range + 1, 0);
        for (int i = 0; i < source.size; i++) {
            counts[(int) (source.get(i) >>> KEY_SHIFT) + 1]++;
        }
        for (int i = 1; i <= range; i++) {
            counts[i] += counts[i - 1];
        }
        int base = target.size;
        target.resize(base + source.size);
        for (int i = 0; i < source.size; i++) {
            long entry = source.get(i);
            target.set(base + counts[(int) (entry >>> KEY_SHIFT)]++, entry & CELL_MASK);
        }
        work += source.size;
        source.size = 0;
    }

    private void emit(long cell, Sink out) {
        out.accept(spec.x() + axis(cell, 3 + 2 * AXIS_BITS), spec.y() + axis(cell, 3 + AXIS_BITS),
                spec.z() + axis(cell, 3), EFFECTS[(int) (cell & 7)]);
    }

    private static long pack(int dx, int dy, int dz, Effect effect) {
        return (long) (dx + AXIS_OFFSET) << (3 + 2 * AXIS_BITS) | (long) (dy + AXIS_OFFSET) << (3 + AXIS_BITS)
                | (long) (dz + AXIS_OFFSET) << 3 | effect.ordinal();
    }

    private static int axis(long cell, int shift) {
        return (int) (cell >>> shift & AXIS_MASK) - AXIS_OFFSET;
    }

    private static double distanceSq(long cell) {
        double dx = axis(cell, 3 + 2 * AXIS_BITS), dy = axis(cell, 3 + AXIS_BITS), dz = axis(cell, 3);
        return dx * dx + dy * dy + dz * dz;
    }

    private static int isqrt(int n) {
        if (n <= 0) return 0;
        int root = (int) Math.sqrt(n);
        while (root * root > n) root--;
        while ((root + 1) * (root + 1) <= n) root++;
        return root;
    }

    /** A growable list of packed cells, kept in fixed blocks so growing never copies the plan. */
    private static final class Cells {
        private static final int BLOCK_BITS = 16;
        private static final int BLOCK_MASK = (1 << BLOCK_BITS) - 1;
        private long[][] blocks = new long[8][];
        int size;

        long get(int index) {
            return blocks[index >>> BLOCK_BITS][index & BLOCK_MASK];
        }

        void set(int index, long cell) {
            blocks[index >>> BLOCK_BITS][index & BLOCK_MASK] = cell;
        }

        void add(long cell) {
            resize(size + 1);
            set(size - 1, cell);
        }

        void resize(int newSize) {
            int needed = (newSize + BLOCK_MASK) >>> BLOCK_BITS;
            if (needed > blocks.length) blocks = Arrays.copyOf(blocks, Math.max(needed, blocks.length * 2));
            for (int i = (size + BLOCK_MASK) >>> BLOCK_BITS; i < needed; i++) {
                if (blocks[i] == null) blocks[i] = new long[1 << BLOCK_BITS];
            }
            size = newSize;
        }
    }
}
