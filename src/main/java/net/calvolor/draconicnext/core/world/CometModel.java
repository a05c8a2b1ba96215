/*
 * Builds a comet from its plan and answers, block by block, which material fills each position.
 * The constructor derives a unit travel direction, samples a quadratic Bézier spine from head
 * through control point to tail with a radius that grows along it, and grows an integer bounding
 * box around both the nucleus and every tail sphere. material() rejects points outside that box,
 * then asks nucleus() and falls back to the tail cone. Both parts make their per-block choices
 * from LatticeNoise.unit draws keyed on the plan seed, so the same plan always yields the same
 * blocks.
 */
package net.calvolor.draconicnext.core.world;

import net.calvolor.draconicnext.api.world.WorldgenRules;

/** A comet: a lumpy nucleus plated in heat-shield, trailing a tail cone. */
final class CometModel implements WorldgenRules.CometShape {
    private final WorldgenRules.CometPlan plan;
    private final LatticeNoise noise;
    private final double travelX;
    private final double travelY;
    private final double travelZ;

    // Tail sample spine, from the head back to the far end.
    private final double[] sx;
    private final double[] sy;
    private final double[] sz;
    private final double[] sRadius;
    private final double[] sFraction;

    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    CometModel(WorldgenRules.CometPlan plan) {
        this.plan = plan;
        this.noise = new LatticeNoise(plan.seed());

        // Head minus control points away from the tail along the curve's direction at the head, so
        // it serves as the direction of travel.
        double tx = plan.headX() - plan.controlX();
        double ty = plan.headY() - plan.controlY();
        double tz = plan.headZ() - plan.controlZ();
        double length = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // If the control point sits on the head, this falls back to +X instead of dividing by
        // zero.
        if (length < 1.0E-6) {
            tx = 1.0;
            ty = 0.0;
            tz = 0.0;
            length = 1.0;
        }
        this.travelX = tx / length;
        this.travelY = ty / length;
        this.travelZ = tz / length;

        // The path head→control→tail is never shorter than the curve, so it is a safe length to
        // size samples from. One sample every 1.5 blocks, with at least 8: a length of 30 gives 20
        // samples and 21 spine points.
        double approxLength = distance(plan.headX(), plan.headY(), plan.headZ(), plan.controlX(), plan.controlY(),
                plan.controlZ())
                + distance(plan.controlX(), plan.controlY(), plan.controlZ(), plan.tailX(), plan.tailY(), plan.tailZ());
        int samples = Math.max(8, (int) Math.ceil(approxLength / 1.5));
        sx = new double[samples + 1];
        sy = new double[samples + 1];
        sz = new double[samples + 1];
        sRadius = new double[samples + 1];
        sFraction = new double[samples + 1];

        // The 1.35 factor matches the cutoff in nucleus(), and the extra block is margin, so the
        // box starts by covering the head.
        double nucleusReach = plan.nucleusRadius() * 1.35 + 1.0;
        double lx = plan.headX() - nucleusReach;
        double ly = plan.headY() - nucleusReach;
        double lz = plan.headZ() - nucleusReach;
        double hx = plan.headX() + nucleusReach;
        double hy = plan.headY() + nucleusReach;
        double hz = plan.headZ() + nucleusReach;

        for (int i = 0; i <= samples; i++) {
            double s = i / (double) samples;
            // Quadratic Bézier weights: s = 0 gives the head and s = 1 gives the tail. The radius
            // grows from 1.5 to 1.5 + tailRadius.
            double a = (1.0 - s) * (1.0 - s);
            double b = 2.0 * (1.0 - s) * s;
            double c = s * s;
            sx[i] = a * plan.headX() + b * plan.controlX() + c * plan.tailX();
            sy[i] = a * plan.headY() + b * plan.controlY() + c * plan.tailY();
            sz[i] = a * plan.headZ() + b * plan.controlZ() + c * plan.tailZ();
            sRadius[i] = 1.5 + s * plan.tailRadius();
            sFraction[i] = s;
            // Each sample's full sphere is folded into the box, so tail blocks can never fall
            // outside it.
            lx = Math.min(lx, sx[i] - sRadius[i]);
            ly = Math.min(ly, sy[i] - sRadius[i]);
            lz = Math.min(lz, sz[i] - sRadius[i]);
            hx = Math.max(hx, sx[i] + sRadius[i]);
            hy = Math.max(hy, sy[i] + sRadius[i]);
            hz = Math.max(hz, sz[i] + sRadius[i]);
        }

        // Rounding outward keeps the integer box enclosing every fractional extent.
        this.minX = (int) Math.floor(lx);
        this.minY = (int) Math.floor(ly);
        this.minZ = (int) Math.floor(lz);
        this.maxX = (int) Math.ceil(hx);
        this.maxY = (int) Math.ceil(hy);
        this.maxZ = (int) Math.ceil(hz);
    }

    private static double distance(double x1, double y1, double z1, double x2, double y2, double z2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        double dz = z1 - z2;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public int minX() { return minX; }

    @Override
    public int minY() { return minY; }

    @Override
    public int minZ() { return minZ; }

    @Override
    public int maxX() { return maxX; }

    @Override
    public int maxY() { return maxY; }

    @Override
    public int maxZ() { return maxZ; }

    @Override
    public WorldgenRules.CometMaterial material(int x, int y, int z) {
        // Outside the box nothing can be solid, so the nucleus and tail checks are skipped.
        if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) {
            return WorldgenRules.CometMaterial.AIR;
        }
        WorldgenRules.CometMaterial nucleus = nucleus(x, y, z);
        if (nucleus != null) {
            return nucleus;
        }

        // Tail: a cone flaring out behind the head, densest near the body, feathering to its tip.
        double best = 0.0;
        // Index 0 and any sample with s below 0.05 are skipped so the tail does not start inside
        // the head. With 20 samples, i = 1 gives s = 0.05, which is kept.
        for (int i = 1; i < sx.length; i++) {
            double s = sFraction[i];
            if (s < 0.05) {
                continue;
            }
            double r = sRadius[i];
            double dx = x - sx[i];
            double dy = y - sy[i];
            double dz = z - sz[i];
            // This per-axis test rejects most samples cheaply before the square root.
            if (Math.abs(dx) > r || Math.abs(dy) > r || Math.abs(dz) > r) {
                continue;
            }
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d >= r) {
                continue;
            }
            double ratio = d / r;
            // For s = 0.5 and ratio = 0.5 this gives 0.24 × 0.379 × 0.75 ≈ 0.068. Within 1.2
            // blocks of the spine it is raised to 0.55 × 0.5 = 0.275.
            double p = 0.24 * Math.pow(1.0 - s, 1.4) * (1.0 - ratio * ratio);
            if (d < 1.2) {
                p = Math.max(p, 0.55 * (1.0 - s));
            }
            // Taking the maximum rather than a sum keeps overlapping spheres from piling up
            // density.
            best = Math.max(best, p);
        }
        if (best <= 0.0) {
            return WorldgenRules.CometMaterial.AIR;
        }
        // The block is filled only when its seeded draw is below best. The glint draw that follows
        // uses a separately XORed seed.
        if (LatticeNoise.unit(plan.seed(), x, y, z) >= best) {
            return WorldgenRules.CometMaterial.AIR;
        }
        return LatticeNoise.unit(plan.seed() ^ 0x6117L, x, y, z) < 0.07
                ? WorldgenRules.CometMaterial.TAIL_GLINT
                : WorldgenRules.CometMaterial.TAIL;
    }

    // The lumpy comet head: a deformed crust around an ore-studded core, with the heat-shield
    // plating only on the leading (+travel) side.
    private WorldgenRules.CometMaterial nucleus(int x, int y, int z) {
        double dx = x - plan.headX();
        double dy = y - plan.headY();
        double dz = z - plan.headZ();
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double r0 = plan.nucleusRadius();
        // This cutoff is the same 1.35 factor the constructor used for nucleusReach.
        if (d > r0 * 1.35) {
            return null;
        }
        // Points this close to the centre are settled before the division by d below.
        if (d < 0.5) {
            return LatticeNoise.unit(plan.seed() ^ 0xC0EL, x, y, z) < 0.40
                    ? WorldgenRules.CometMaterial.ORE
                    : WorldgenRules.CometMaterial.CORE;
        }
        double ux = dx / d;
        double uy = dy / d;
        double uz = dz / d;
        // The noise is sampled on the unit direction, so the surface radius depends only on
        // direction and stays consistent across shells.
        double deformed = r0 * (1.0 + 0.28 * noise.noise(ux * 1.8 + 3.3, uy * 1.8 - 1.1, uz * 1.8 + 7.7));
        if (d > deformed) {
            return null;
        }
        // facing is the cosine to travel, so 0.35 accepts directions within about 69.5° of
        // forward, in the outer 1.5 blocks only.
        double facing = ux * travelX + uy * travelY + uz * travelZ;
        if (d > deformed - 1.5 && facing > 0.35) {
            return WorldgenRules.CometMaterial.HEAT_SHIELD;
        }
        // The inner 45% uses the same seed and 0.40 ore threshold as the centre case.
        if (d < deformed * 0.45) {
            return LatticeNoise.unit(plan.seed() ^ 0xC0EL, x, y, z) < 0.40
                    ? WorldgenRules.CometMaterial.ORE
                    : WorldgenRules.CometMaterial.CORE;
        }
        // The rest is crust, which turns to ore when its own draw is below 0.06.
        return LatticeNoise.unit(plan.seed() ^ 0xC2057L, x, y, z) < 0.06
                ? WorldgenRules.CometMaterial.ORE
                : WorldgenRules.CometMaterial.CRUST;
    }
}
