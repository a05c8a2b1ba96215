/*
 * Builds a seeded, immutable floating island and answers per-column questions about which material
 * sits at each height relative to the island origin. The constructor first derives size-scaled
 * scalars and noise forks, then draws sockets, spires and debris from one random stream. It ends
 * by recording landmarks, the vertical bounds minDy..maxDy and the horizontal contentReach. column
 * fills a caller buffer spanning those bounds by running the body, spire, debris and heart fills
 * in that order, so later fills overwrite earlier ones at shared heights. surface and collapseSpan
 * reuse the same profile and placement lists, while clearsVanilla is a separate radial test.
 */
package net.calvolor.draconicnext.core.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

import net.calvolor.draconicnext.api.world.WorldgenRules;

/**
 * The chaos island model: a floating mass with a terraced arena, spires,
 * drifting debris and a geode heart. Immutable once built; columns beyond the
 * content reach return before any noise is sampled.
 */
final class ChaosIslandModel implements WorldgenRules.IslandShape {

    /** Arena terraces as fractions of the arena radius: top height (blocks). */
    private static final double[] TIER_RADIUS = {0.0, 0.32, 0.56, 0.8};
    /**
     * Indexed in step with TIER_RADIUS. With arenaRadius 60 and no wobble, distance 40 passes 0.56
     * * 60 = 33.6 but not 48, giving tier 2 and top 5. The innermost disc is tier 0 and sits one
     * block below the origin.
     */
    private static final int[] TIER_TOP = {-1, 2, 5, 8};
    /** The shelf height between the tier terraces and the mass. */
    static final int ARENA_RIM = 8;
    private static final int PLATEAU_MAX = 33;
    /**
     * A column within SOCKET_RADIUS + 0.5 of a socket takes that socket's top height; the same
     * value is the socket landmark radius.
     */
    private static final int SOCKET_RADIUS = 4;
    /** Minimum spire separation, and clearance kept from reserved columns. */
    private static final int SPIRE_SPACING = 22;
    /**
     * A spire base must stay this far plus its own radius from every reserved point, and its
     * leaning tip must stay this far.
     */
    private static final int SPIRE_RESERVED_CLEARANCE = 14;
    /** Ley lines: this many sectors around the arena, phase per world. */
    private static final int LEY_LINES = 6;

    private final long seed;
    private final int radius;
    /**
     * 0.55 of the size, capped at 60 blocks; d0 below this marks arena columns.
     */
    private final int arenaRadius;
    /**
     * size / 128 passed through LatticeNoise.clamp with 0.6 and 2.0; heart dimensions and spire
     * heights scale by it.
     */
    private final double scale;

    /** Heart of the Deep: a glowing geode suspended beneath the arena. */
    private final int heartDy;
    private final int heartRadius;
    private final int heartHalfHeight;

    /** Shape scalars, derived once from the seed and size. */
    private final double depth;
    private final double warpAmplitude;
    /**
     * Unit vector of the strata tilt direction, used as a dot product with column coordinates.
     */
    private final double strataAngleCos;
    private final double strataAngleSin;
    private final double leyPhase;
    /**
     * One angle and one angular width in radians per coastline lobe; both arrays have the same
     * length.
     */
    private final double[] lobeAngle;
    private final double[] lobeWidth;

    private final LatticeNoise warpX;
    private final LatticeNoise warpZ;
    private final LatticeNoise edgeNoise;
    private final LatticeNoise topNoise;
    private final LatticeNoise ridgeNoise;
    private final LatticeNoise bottomNoise;
    private final LatticeNoise spikeNoise;
    private final LatticeNoise overhangNoise;
    private final LatticeNoise fissureNoise;
    private final LatticeNoise fissureDepthNoise;
    private final LatticeNoise scorchNoise;
    private final LatticeNoise strataNoise;
    private final LatticeNoise arenaNoise;
    private final LatticeNoise clearNoise;
    private final LatticeNoise spireNoise;
    private final LatticeNoise debrisNoise;

    /** Vanilla-clearing region: vanilla features fade out radially past here. */
    private final int clearRadius;
    private final int clearFade;

    // Record dy values are relative to the island origin; negative = below.
    private record Spire(int x, int baseDy, int z, int radius, int height, double tiltX, double tiltZ) {}
    /**
     * index offsets the debris noise so each chunk gets a different surface.
     */
    private record Debris(int x, int y, int z, int radius, int index) {}
    private record Socket(int x, int top, int z) {}
    /**
     * tEffective is the warped distance divided by the coast radius, capped near the arena.
     * socketDistance stays Double.MAX_VALUE when no socket applies.
     */
    private record Profile(double tEffective, double top, double bottom,
            boolean arena, boolean fissure, int fissureDepth, Socket socket, double socketDistance) {}

    /** Placed content, reused by the column fill and the span query. */
    private final List<Spire> spires = new ArrayList<>();
    private final List<Debris> debris = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();
    private final List<WorldgenRules.Landmark> landmarks;
    /**
     * Horizontal distance past which column and collapseSpan return before sampling any noise.
     */
    private final int contentReach;
    /**
     * Bottom and top of the column buffer; every fill skips heights outside minDy..maxDy.
     */
    private final int minDy;
    private final int maxDy;

    /**
     * The noise and lobe fields must be set before any placement, because profile reads them;
     * sockets are then placed before spires.
     */
    ChaosIslandModel(long seed, int size, List<WorldgenRules.Reserved> reserved) {
        if (size < 16) {
            throw new IllegalArgumentException("Island radius must be at least 16");
        }
        this.seed = seed;
        this.radius = size;
        this.scale = LatticeNoise.clamp(size / 128.0, 0.6, 2.0);
        this.arenaRadius = (int) Math.min(60.0, 0.55 * size);
        this.heartDy = -(int) Math.round(26 * scale);
        this.heartRadius = (int) Math.round(13 * scale);
        this.heartHalfHeight = (int) Math.round(9 * scale);
        this.depth = Math.max(Math.min(0.45 * size, 120.0), -heartDy + heartHalfHeight + 6);
        this.warpAmplitude = 0.18 * size;

        // Each field gets its own fork index, so every field is sampled independently of the
        // others.
        LatticeNoise base = new LatticeNoise(seed);
        this.warpX = base.fork(1);
        this.warpZ = base.fork(2);
        this.edgeNoise = base.fork(3);
        this.topNoise = base.fork(4);
        this.ridgeNoise = base.fork(5);
        this.bottomNoise = base.fork(6);
        this.spikeNoise = base.fork(7);
        this.overhangNoise = base.fork(8);
        this.fissureNoise = base.fork(9);
        this.fissureDepthNoise = base.fork(10);
        this.scorchNoise = base.fork(11);
        this.strataNoise = base.fork(12);
        this.arenaNoise = base.fork(13);
        this.clearNoise = base.fork(14);
        this.spireNoise = base.fork(15);
        this.debrisNoise = base.fork(16);

        // Scalars and placements draw from a dedicated stream, separate from
        // the noise forks.
        SplittableRandom random = new SplittableRandom(LatticeNoise.mix(seed ^ 0x5eedc4a051a7L));
        double strataAngle = random.nextDouble() * Math.PI * 2.0;
        this.strataAngleCos = Math.cos(strataAngle);
        this.strataAngleSin = Math.sin(strataAngle);
        this.leyPhase = random.nextDouble() * Math.PI * 2.0;
        // Three to five lobes.
        int lobes = 3 + random.nextInt(3);
        this.lobeAngle = new double[lobes];
        this.lobeWidth = new double[lobes];
        double start = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < lobes; i++) {
            // Each lobe lands in its own slice of 2π / lobes, jittered between 0.25 and 0.75 of
            // the slice. With 4 lobes, lobe 1 falls between start + 1.25 * π / 2 and start + 1.75
            // * π / 2.
            this.lobeAngle[i] = start + Math.PI * 2.0 * (i + 0.25 + random.nextDouble() * 0.5) / lobes;
            // Width between 0.25 and 0.5 radians, used as the Gaussian scale in edge.
            this.lobeWidth[i] = 0.25 + random.nextDouble() * 0.25;
        }

        // For size 128 this gives ceil(240) = 240, so reach() is 288.
        this.clearRadius = (int) Math.ceil(1.75 * size + 16);
        this.clearFade = 48;

        // Sockets sit on reserved points where the mass is solid and thick
        // enough to hold them.
        for (WorldgenRules.Reserved point : reserved) {
            // Sockets are sampled without socket overrides, because the socket list is still being
            // built.
            Profile profile = profile(point.dx(), point.dz(), false);
            // Rejects points beyond the edge, points near the shore (te > 0.95) and points with
            // less than 4 blocks between bottom and top.
            if (profile == null || profile.tEffective > 0.95
                    || profile.top < profile.bottom + 4) {
                continue;
            }
            sockets.add(new Socket(point.dx(), (int) Math.floor(profile.top), point.dz()));
        }

        // Spires ring the mass, nearly upright, kept clear of each other, of
        // reserved columns and of their own lean.
        int target = (int) LatticeNoise.clamp(Math.round((double) size * size / 900.0), 4, 64);
        int innerRing = arenaRadius + 12;
        for (int attempt = 0; attempt < target * 30 && spires.size() < target; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Math.max keeps the range positive when innerRing exceeds size. For size 20,
            // arenaRadius is 11 and innerRing is 23, so every candidate lands at 23 to 24 and is
            // rejected if it falls outside the mass.
            double dist = innerRing + random.nextDouble() * Math.max(1, size - innerRing);
            int x = (int) Math.round(Math.cos(angle) * dist);
            int z = (int) Math.round(Math.sin(angle) * dist);
            // Height grows with the island's scale.
            int height = (int) Math.round((18.0 + random.nextDouble() * 20.0) * Math.sqrt(scale));
            int spireRadius = 3 + random.nextInt(3);
            // Tilt is ±0.3 blocks per block of height on each axis. It is drawn before the checks,
            // so each attempt consumes the same number of draws.
            double tiltX = (random.nextDouble() - 0.5) * 0.6;
            double tiltZ = (random.nextDouble() - 0.5) * 0.6;
            Profile profile = profile(x, z, false);
            // The second clearOf checks the tip position after the full lean, x + tiltX * height.
            if (profile == null || profile.tEffective > 0.86 || profile.fissure
                    || profile.arena || Math.hypot(x, z) < innerRing
                    || !clearOf(x, z, reserved, SPIRE_RESERVED_CLEARANCE + spireRadius)
                    || !clearOf((int) Math.round(x + tiltX * height),
                        (int) Math.round(z + tiltZ * height), reserved, SPIRE_RESERVED_CLEARANCE)) {
                continue;
            }
            boolean spaced = true;
            for (Spire other : spires) {
                if (Math.hypot(other.x - x, other.z - z) < SPIRE_SPACING) {
                    spaced = false;
                    break;
                }
            }
            if (spaced) {
                // The base is sunk 3 blocks below the floored surface.
                spires.add(new Spire(x, (int) Math.floor(profile.top) - 3, z,
                    spireRadius, height, tiltX, tiltZ));
            }
        }

        // Debris drifts in a tilted ring beyond the shore.
        int count = Math.max(6, Math.round(size / 6.0f));
        double tilt = Math.toRadians(6.0 + random.nextDouble() * 8.0);
        double maxRise = 40.0;
        // Slope of the debris ring plane. It is capped so the rise across the widest ring
        // distance, 1.55 * size, stays within 40 blocks. For size 128 the cap is 40 / 198.4 ≈
        // 0.20, which limits tilts above roughly 11.4°.
        double rise = Math.min(Math.tan(tilt), maxRise / (1.55 * size));
        double tiltAzimuth = random.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < count; i++) {
            // Each chunk is jittered within its own angular slice, so chunks never share a slice.
            double angle = Math.PI * 2.0 * (i + 0.2 + random.nextDouble() * 0.6) / count;
            // 1.18 to 1.55 times size, beyond the 1.2 * radius limit that edge allows for the
            // coast.
            double dist = size * (1.18 + random.nextDouble() * 0.37);
            int x = (int) Math.round(Math.cos(angle) * dist);
            int z = (int) Math.round(Math.sin(angle) * dist);
            // Height around -4, raised or lowered along the tilt azimuth, plus up to ±5 blocks of
            // jitter.
            int y = (int) Math.round(-4
                + rise * dist * Math.cos(angle - tiltAzimuth)
                + (random.nextDouble() - 0.5) * 10);
            // Radius 3 to 8.
            debris.add(new Debris(x, y, z, 3 + random.nextInt(6), i));
        }

        // The landmark manifest, plus the bounds of all placed content.
        List<WorldgenRules.Landmark> list = new ArrayList<>();
        // The starting reach covers the body; spires and debris widen it below.
        int reach = (int) Math.ceil(Math.max(1.7 * size + 2, 100));
        // The initial bounds cover the underside with margin; high starts at 34.
        int low = -(int) Math.ceil(depth + 16) - 2;
        int high = 34;
        low = Math.min(low, heartDy - heartHalfHeight - 2);
        for (Socket socket : sockets) {
            list.add(new WorldgenRules.Landmark(WorldgenRules.Landmark.Kind.SOCKET,
                socket.x, socket.top, socket.z, SOCKET_RADIUS, 1));
            high = Math.max(high, socket.top + 1);
        }
        for (Spire spire : spires) {
            list.add(new WorldgenRules.Landmark(WorldgenRules.Landmark.Kind.SPIRE,
                spire.x, spire.baseDy, spire.z, spire.radius, spire.height));
            high = Math.max(high, spire.baseDy + spire.height + 1);
            // The spire's reach is widened by 0.4 of its height to allow for its lean.
            reach = Math.max(reach, (int) Math.ceil(
                Math.hypot(spire.x, spire.z) + spire.radius + 0.4 * spire.height + 2));
        }
        for (Debris chunk : debris) {
            list.add(new WorldgenRules.Landmark(WorldgenRules.Landmark.Kind.DEBRIS,
                chunk.x, chunk.y, chunk.z, chunk.radius, (int) Math.ceil(chunk.radius * 0.6) * 2));
            low = Math.min(low, chunk.y - chunk.radius - 2);
            high = Math.max(high, chunk.y + chunk.radius + 2);
            // The 1.4 * radius + 2 term covers the 1.4 * radius + 1 box that fillDebris scans.
            reach = Math.max(reach, (int) Math.ceil(
                Math.hypot(chunk.x, chunk.z) + chunk.radius * 1.4 + 2));
        }
        this.landmarks = List.copyOf(list);
        this.contentReach = reach;
        this.minDy = low;
        this.maxDy = high;
    }

    /** Matches {@link #reach()} for an island of the given size. */
    static int reachFor(int size) {
        return (int) Math.ceil(1.75 * size + 16) + 48;
    }

    /**
     * True when every reserved point is at least distance away; an empty list gives true.
     */
    private static boolean clearOf(int x, int z, List<WorldgenRules.Reserved> reserved, double distance) {
        for (WorldgenRules.Reserved point : reserved) {
            if (Math.hypot(point.dx() - x, point.dz() - z) < distance) {
                return false;
            }
        }
        return true;
    }

    /** The jagged coastline radius: the global radius with lobed angular bite. */
    private double edge(double theta) {
        double edge = radius * (0.82 + 0.16 * edgeNoise.noise(Math.cos(theta) * 1.4 + 5.1, Math.sin(theta) * 1.4 - 3.7));
        for (int i = 0; i < lobeAngle.length; i++) {
            double delta = Math.IEEEremainder(theta - lobeAngle[i], Math.PI * 2.0);
            edge += 0.22 * radius * Math.exp(-(delta / lobeWidth[i]) * (delta / lobeWidth[i]));
        }
        return LatticeNoise.clamp(edge, 0.7 * radius, 1.2 * radius);
    }

    /** Terrace height at a distance from the centre, its edges wobbled by angle. */
    private int arenaTop(double distance, double theta) {
        double wobble = 2.5 * arenaNoise.noise(Math.cos(theta) * 2.0 + 1.3, Math.sin(theta) * 2.0 - 0.7)
            * LatticeNoise.smoothstep(0.0, 0.3 * arenaRadius, distance);
        double d = distance + wobble;
        int tier = 0;
        for (int i = TIER_RADIUS.length - 1; i > 0; i--) {
            if (d >= TIER_RADIUS[i] * arenaRadius) {
                tier = i;
                break;
            }
        }
        return TIER_TOP[tier];
    }

    /**
     * Evaluates the surface profile at a column, or {@code null} beyond the
     * island's edge. With sockets enabled, a column near a socket takes the
     * socket's top height.
     */
    private Profile profile(int dx, int dz, boolean withSockets) {
        double d0 = Math.sqrt((double) dx * dx + (double) dz * dz);
        double wx = dx + warpAmplitude * warpX.noise(dx / 96.0, dz / 96.0);
        double wz = dz + warpAmplitude * warpZ.noise(dx / 96.0, dz / 96.0);
        double theta = Math.atan2(wz, wx);
        double t = Math.hypot(wx, wz) / edge(theta);
        // Near the arena the normalized distance is capped at 0.7, so the
        // centre never reads as shore.
        double arenaWeight = 1.0 - LatticeNoise.smoothstep(arenaRadius, arenaRadius + 16, d0);
        // Inside arenaRadius arenaWeight is 1, so te = min(t, 0.7). It fades to plain t by
        // arenaRadius + 16.
        double te = t + (Math.min(t, 0.7) - t) * arenaWeight;
        if (te >= 1.2) {
            return null;
        }

        // Plateau surface: fbm plus a ridged ring between the core and the
        // shore, dropping away at the rim.
        double plateau = 12 + 7 * topNoise.fbm(wx / 64.0, wz / 64.0, 3)
            + 14 * LatticeNoise.smoothstep(0.4, 0.62, te)
                * (1 - LatticeNoise.smoothstep(0.8, 0.95, te))
                * ridgeNoise.ridged(wx / 38.0, wz / 38.0, 3);
        double shore = LatticeNoise.smoothstep(0.86, 1.05, te);
        // Squaring the shore factor gives a gentle start and drops the plateau by up to 18 blocks
        // at te ≥ 1.05.
        plateau -= 18 * shore * shore;

        boolean arena = d0 < arenaRadius;
        double top;
        if (arena) {
            top = arenaTop(d0, Math.atan2(dz, dx));
        } else if (d0 < arenaRadius + 16) {
            // Blend from the rim height out to the plateau.
            top = ARENA_RIM + (Math.max(plateau, ARENA_RIM) - ARENA_RIM)
                * LatticeNoise.smoothstep(arenaRadius, arenaRadius + 16, d0);
        } else {
            top = plateau;
        }

        // Underside: a tapering mass with spikes that hang deepest toward the
        // centre and fade out at the shore.
        double spike = Math.max(0.0, spikeNoise.ridged(wx / 10.0, wz / 10.0, 2) - 0.55) / 0.45;
        // Depth falls as 1 - te^1.7: at te 0.5 it is about 0.69 of full depth, and it reaches zero
        // at te 1. Spikes add up to 16 blocks, scaled by 1 - te.
        double bottom = -(depth * (1.0 - Math.pow(te, 1.7))
                * (0.8 + 0.2 * bottomNoise.noise(wx / 50.0, wz / 50.0))
            + 16 * spike * Math.max(0.0, 1.0 - te));

        Socket socket = null;
        double socketDistance = Double.MAX_VALUE;
        // The nearest socket within 4.5 blocks replaces the top; the bottom is unchanged.
        if (withSockets) {
            for (Socket candidate : sockets) {
                double distance = Math.hypot(candidate.x - dx, candidate.z - dz);
                if (distance <= SOCKET_RADIUS + 0.5 && distance < socketDistance) {
                    socket = candidate;
                    socketDistance = distance;
                }
            }
            if (socket != null) {
                top = socket.top;
            }
        }

        boolean fissure = false;
        int fissureDepth = 0;
        if (!arena && socket == null && d0 > arenaRadius + 6 && te < 0.85) {
            // ridge exceeds 0.975 only where |noise| < 0.025, which carves thin winding cracks.
            double ridge = 1.0 - Math.abs(fissureNoise.noise(wx / 55.0, wz / 55.0));
            if (ridge > 0.975) {
                fissure = true;
                // With a depth-noise value of 0 this gives 5 + floor(3) = 8 blocks.
                fissureDepth = 5 + (int) Math.floor(3 * (fissureDepthNoise.noise(wx / 20.0, wz / 20.0) + 1.0));
            }
        }
        return new Profile(te, top, bottom, arena, fissure, fissureDepth, socket, socketDistance);
    }

    @Override public long seed() { return seed; }
    @Override public int radius() { return radius; }
    @Override public int arenaRadius() { return arenaRadius; }
    /**
     * This is the outer edge of clearsVanilla's fringe and must equal reachFor(radius).
     */
    @Override public int reach() { return clearRadius + clearFade; }
    @Override public int minDy() { return minDy; }
    @Override public int maxDy() { return maxDy; }
    @Override public List<WorldgenRules.Landmark> landmarks() { return landmarks; }
    @Override public int heartDy() { return heartDy; }
    @Override public int heartRadius() { return heartRadius; }
    int contentReach() { return contentReach; }

    /**
     * Between the two radii, t runs from 0 to 1 and a column clears where the fringe noise beats
     * t^0.8. At t 0.5, t^0.8 ≈ 0.574, so only columns with fringe above that clear.
     */
    @Override
    public boolean clearsVanilla(int dx, int dz) {
        double d = Math.sqrt((double) dx * dx + (double) dz * dz);
        if (d <= clearRadius) {
            return true;
        }
        if (d >= clearRadius + clearFade) {
            return false;
        }
        double t = (d - clearRadius) / clearFade;
        double fringe = 0.5 + 0.5 * clearNoise.noise(dx / 14.0, dz / 14.0);
        return fringe > Math.pow(t, 0.8);
    }

    /**
     * Allocates a fresh buffer and scans downward for the highest material whose solid() is true,
     * so floating debris or a spire can be the answer. Integer.MIN_VALUE means nothing solid.
     */
    @Override
    public int surface(int dx, int dz) {
        WorldgenRules.IslandMaterial[] out = new WorldgenRules.IslandMaterial[maxDy - minDy + 1];
        if (!column(dx, dz, out)) {
            return Integer.MIN_VALUE;
        }
        for (int i = out.length - 1; i >= 0; i--) {
            if (out[i].solid()) {
                return minDy + i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * The buffer is reset to AIR even when false is returned. Using |= makes every fill run. Fills
     * later in the sequence win shared cells, so the heart's plinth shaft cuts through the body
     * above it.
     */
    @Override
    public boolean column(int dx, int dz, WorldgenRules.IslandMaterial[] out) {
        if (out.length != maxDy - minDy + 1) {
            throw new IllegalArgumentException("Column buffer must span minDy..maxDy");
        }
        Arrays.fill(out, WorldgenRules.IslandMaterial.AIR);
        double d0 = Math.sqrt((double) dx * dx + (double) dz * dz);
        if (d0 > contentReach) {
            return false;
        }
        boolean any = false;
        Profile profile = profile(dx, dz, true);
        if (profile != null) {
            any = fillBody(dx, dz, d0, profile, out);
        }
        any |= fillSpires(dx, dz, out);
        any |= fillDebris(dx, dz, out);
        any |= fillHeart(dx, dz, d0, out);
        return any;
    }

    /**
     * The collapse span of a column as {@code {low, high}}: the body with
     * headroom above, the heart and nearby debris, or null where there is
     * nothing to cover.
     */
    int[] collapseSpan(int dx, int dz) {
        double d0 = Math.sqrt((double) dx * dx + (double) dz * dz);
        if (d0 > contentReach) {
            return null;
        }
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        Profile profile = profile(dx, dz, true);
        if (profile != null || d0 <= Math.max(1.2 * radius, 100)) {
            double top = profile == null ? 8.0 : Math.max(profile.top, 12.0);
            double bottom = profile == null ? -4.0
                : Math.min(profile.tEffective > 1.0 ? Math.floor(profile.top) - 6 : profile.bottom, -4.0);
            low = (int) Math.floor(bottom) - 3;
            high = (int) Math.ceil(top) + 44;
            if (d0 <= heartRadius + 2) {
                low = Math.min(low, heartDy - heartHalfHeight - 2);
            }
        }
        for (Debris chunk : debris) {
            if (Math.abs(chunk.x - dx) > chunk.radius * 1.4 + 1
                    || Math.abs(chunk.z - dz) > chunk.radius * 1.4 + 1) {
                continue;
            }
            low = Math.min(low, chunk.y - chunk.radius - 2);
            high = Math.max(high, chunk.y + chunk.radius + 2);
        }
        // Only when neither the body nor any debris set a bound.
        if (low > high) {
            return null;
        }
        return new int[] {Math.max(low, minDy - 4), high};
    }

    /**
     * Layers follow depth below the floored top. The top block takes a surface material and the
     * next three take riser or crust. The three lowest take scar, and everything else takes strata
     * bands. Heights are clipped to minDy..maxDy.
     */
    private boolean fillBody(int dx, int dz, double d0, Profile p, WorldgenRules.IslandMaterial[] out) {
        int top = (int) Math.floor(p.top);
        int bottom = (int) Math.ceil(p.bottom);
        double te = p.tEffective;
        boolean ledgeOnly = te > 1.0;
        if (ledgeOnly) {
            // Past the edge only a thin ledge remains under the surface.
            bottom = top - 6;
        }
        if (top < bottom) {
            return false;
        }

        // Near the coast, a 3D noise test removes blocks where te + 0.25 * noise ≥ 1, leaving
        // overhangs and holes.
        boolean edgeBand = te > 0.78 && p.socket == null && !p.arena;
        // Integer.MAX_VALUE when there is no fissure, so the carve tests never match.
        int carveTo = p.fissure ? top - p.fissureDepth : Integer.MAX_VALUE;
        boolean scorch = !p.arena && p.socket == null && scorchNoise.noise(dx / 24.0, dz / 24.0) > 0.55;
        // Bands shift 0.15 blocks per block along the strata direction, plus up to 3 blocks of
        // noise.
        double strataOffset = 0.15 * (dx * strataAngleCos + dz * strataAngleSin)
            + 3.0 * strataNoise.noise(dx / 40.0, dz / 40.0);
        // The inner 5 blocks are excluded from inlay, and the plinth covers them anyway.
        boolean inlay = p.arena && d0 > 5 && onLeyLine(dx, dz, d0);

        boolean any = false;
        for (int dy = Math.max(bottom, minDy); dy <= Math.min(top, maxDy); dy++) {
            if (edgeBand) {
                double overhang = te + 0.25 * overhangNoise.noise(dx / 16.0, dy / 10.0, dz / 16.0);
                if (overhang >= 1.0) {
                    continue;
                }
            }
            int depthBelowTop = top - dy;
            if (p.fissure && dy > carveTo) {
                continue;
            }
            WorldgenRules.IslandMaterial material;
            // Checked before the surface case, so a fissure floors with glow instead of a surface
            // block.
            if (p.fissure && dy == carveTo) {
                material = WorldgenRules.IslandMaterial.FISSURE_GLOW;
            } else if (depthBelowTop == 0) {
                if (p.socket != null) {
                    material = p.socketDistance < 1.5
                        ? WorldgenRules.IslandMaterial.SOCKET_CORE : WorldgenRules.IslandMaterial.SOCKET;
                } else if (p.arena) {
                    material = d0 <= 4.5 ? WorldgenRules.IslandMaterial.HEART_PLINTH
                        : inlay ? WorldgenRules.IslandMaterial.ARENA_INLAY
                        : WorldgenRules.IslandMaterial.ARENA_FLOOR;
                } else {
                    material = scorch ? WorldgenRules.IslandMaterial.SCORCH
                        : WorldgenRules.IslandMaterial.SURFACE;
                }
            } else if (p.arena && depthBelowTop <= 3) {
                material = WorldgenRules.IslandMaterial.ARENA_RISER;
            } else if (depthBelowTop <= 3) {
                material = WorldgenRules.IslandMaterial.CRUST;
            } else if (!ledgeOnly && dy - bottom < 3) {
                // The scarred, cracked underside: exposed rock and ember veins.
                material = LatticeNoise.unit(seed, dx, dy, dz) < 0.15
                    ? WorldgenRules.IslandMaterial.SCAR_GLOW : WorldgenRules.IslandMaterial.SCAR;
            } else {
                // Bands are 4 blocks thick, and every third one is strata. With offset 0.5, dy 9
                // gives floor(9.5) = 9, band 2, which is stone; dy 0..3 with offset 0 is band 0,
                // which is strata.
                int band = Math.floorDiv((int) Math.floor(dy + strataOffset), 4);
                material = Math.floorMod(band, 3) == 0
                    ? WorldgenRules.IslandMaterial.STRATA : WorldgenRules.IslandMaterial.STONE;
            }
            out[dy - minDy] = material;
            any = true;
        }
        return any;
    }

    /** Ley line lattice: thin phase-offset sector lines on the arena floor. */
    private boolean onLeyLine(int dx, int dz, double d0) {
        double theta = Math.atan2(dz, dx) - leyPhase;
        double sector = Math.PI * 2.0 / LEY_LINES;
        double offset = Math.IEEEremainder(theta, sector);
        return Math.abs(offset) * d0 < 0.9;
    }

    /** The Heart of the Deep: shell, ore, lining, hollow cavity and plinth. */
    private boolean fillHeart(int dx, int dz, double d0, WorldgenRules.IslandMaterial[] out) {
        if (d0 > heartRadius + 1) {
            return false;
        }
        boolean any = false;
        double horizontal = ((double) dx * dx + (double) dz * dz) / ((double) heartRadius * heartRadius);
        for (int dy = heartDy - heartHalfHeight - 1; dy <= -1; dy++) {
            if (dy < minDy || dy > maxDy) {
                continue;
            }
            int index = dy - minDy;
            double vertical = (dy - heartDy) / (double) heartHalfHeight;
            double q = Math.sqrt(horizontal + vertical * vertical);
            // Approximate depth inside the ellipsoid surface, in blocks.
            double inset = (q - 1.0) * Math.min(heartRadius, heartHalfHeight);
            WorldgenRules.IslandMaterial material = null;
            if (inset < 0) {
                if (inset < -4) {
                    material = WorldgenRules.IslandMaterial.CAVITY;
                } else if (inset < -3) {
                    material = WorldgenRules.IslandMaterial.GEODE_LINING;
                } else {
                    material = LatticeNoise.unit(seed ^ 0xe0eL, dx, dy, dz) < 0.06
                        ? WorldgenRules.IslandMaterial.GEODE_ORE : WorldgenRules.IslandMaterial.GEODE_SHELL;
                }
            }
            // The plinth pillar rising to meet the arena floor.
            if (dy > heartDy) {
                if (d0 < 1.0) {
                    material = WorldgenRules.IslandMaterial.HEART_PLINTH;
                } else if (d0 <= 2.3) {
                    material = WorldgenRules.IslandMaterial.CAVITY;
                }
            }
            if (material != null) {
                out[index] = material;
                any = true;
            }
        }
        return any;
    }

    /**
     * The bounding box includes the full lean. At each level the axis shifts by tilt * h, and the
     * radius tapers as (1 - h / height)^1.25 times a noise jag factor. A radius-4 spire at half
     * height with jag 1 has r ≈ 1.68.
     */
    private boolean fillSpires(int dx, int dz, WorldgenRules.IslandMaterial[] out) {
        boolean any = false;
        for (Spire spire : spires) {
            double lean = Math.hypot(spire.tiltX, spire.tiltZ) * spire.height;
            if (Math.abs(dx - spire.x) > spire.radius + lean + 1
                    || Math.abs(dz - spire.z) > spire.radius + lean + 1) {
                continue;
            }
            for (int h = 0; h <= spire.height; h++) {
                int dy = spire.baseDy + h;
                if (dy < minDy || dy > maxDy) {
                    continue;
                }
                double fraction = (double) h / spire.height;
                double cx = spire.x + spire.tiltX * h;
                double cz = spire.z + spire.tiltZ * h;
                double jag = 0.8 + 0.4 * (0.5 + 0.5 * spireNoise.noise(spire.x * 0.37 + h / 3.0, spire.z * 0.37));
                double r = spire.radius * Math.pow(1.0 - fraction, 1.25) * jag;
                double dist = Math.hypot(dx - cx, dz - cz);
                if (dist > r) {
                    continue;
                }
                // Core blocks lie within 0.9 of the axis, except on the top three levels.
                out[dy - minDy] = dist < 0.9 && h < spire.height - 2
                    ? WorldgenRules.IslandMaterial.SPIRE_CORE : WorldgenRules.IslandMaterial.SPIRE;
                any = true;
            }
        }
        return any;
    }

    /**
     * Columns farther than sqrt(2) * radius horizontally are skipped. The vertical semi-axis is
     * max(1.5, 0.6 * radius), and the scan covers ±(ceil(1.4 * semi-axis) + 1); radius 5 gives a
     * semi-axis of 3 and ±6. Noise can push the solid surface past the plain ellipsoid within
     * those bounds. The core is where q < 0.2.
     */
    private boolean fillDebris(int dx, int dz, WorldgenRules.IslandMaterial[] out) {
        boolean any = false;
        for (Debris chunk : debris) {
            double reach = chunk.radius * 1.4 + 1;
            if (Math.abs(chunk.x - dx) > reach || Math.abs(chunk.z - dz) > reach) {
                continue;
            }
            double vertical = Math.max(1.5, chunk.radius * 0.6);
            double hx = (dx - chunk.x) / (double) chunk.radius;
            double hz = (dz - chunk.z) / (double) chunk.radius;
            double horizontal = hx * hx + hz * hz;
            if (horizontal > 2.0) {
                continue;
            }
            for (int dy = chunk.y - (int) Math.ceil(vertical * 1.4) - 1;
                    dy <= chunk.y + (int) Math.ceil(vertical * 1.4) + 1; dy++) {
                if (dy < minDy || dy > maxDy) {
                    continue;
                }
                double vy = (dy - chunk.y) / vertical;
                double q = horizontal + vy * vy;
                double n = debrisNoise.noise(dx / 5.0 + chunk.index * 3.1, dy / 4.0, dz / 5.0);
                if (q + 0.35 * n >= 1.0) {
                    continue;
                }
                WorldgenRules.IslandMaterial material = q < 0.2
                    ? WorldgenRules.IslandMaterial.DEBRIS_CORE
                    : LatticeNoise.unit(seed ^ 0xdebL, dx, dy, dz) < 0.025
                    ? WorldgenRules.IslandMaterial.DEBRIS_ORE : WorldgenRules.IslandMaterial.DEBRIS;
                out[dy - minDy] = material;
                any = true;
            }
        }
        return any;
    }
}
