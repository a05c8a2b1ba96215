/*
 * Lays out the chaos world from a block lattice with spacing separation. A lattice cell holds an
 * island site unless it is the centre cell, lies within 1536 blocks of the origin or lies beyond
 * 29,000,000 on either axis. nearestChaosIsland searches the 3x3 cells around a position;
 * cometAllowed uses it to keep comets clear of islands and of the origin, and planComet aims a
 * comet near a target site. Island, comet and implosion shapes come from ChaosIslandModel,
 * CometModel and ImplosionPlanner, while guardianObelisk lists the obelisk's block offsets itself
 * and uses obeliskCaged to choose a caged or fanged top.
 */
package net.calvolor.draconicnext.core.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SplittableRandom;

import net.calvolor.draconicnext.api.world.WorldgenRules;

/**
 * Pure chaos-world generation: which patch of ruin sits on which lattice cell,
 * what exact material occupies any block of its shape, and where its comets
 * fly. All functions are deterministic in their inputs and the seed.
 */
public final class ChaosWorldgenEngine implements WorldgenRules {

    public static final int ORIGIN_EXCLUSION = 1536;
    public static final int COMET_ORIGIN_EXCLUSION = 320;
    static final int BASE_ISLAND_Y = 88;

    private static final int OBELISK_DEPTH = 26;
    private static final int CAGE_RADIUS = 2, CAGE_HEIGHT = 5;
    private static final double CAGE_CHANCE = 0.65;

    @Override
    public int chaosIslandY(int yOffset) {
        return BASE_ISLAND_Y + yOffset;
    }

    private static IslandSite site(long worldSeed, int cellX, int cellZ, int separation, int size) {
        // Site positions depend only on the cell indices and separation. Long products avoid
        // overflow: with separation 1000, cell (1,1) sits at distance² 2,000,000, below 1536² =
        // 2,359,296, and is dropped, while cell (2,0) at 2000 is kept. The 29,000,000 bound keeps
        // the int casts in range.
        if (cellX == 0 && cellZ == 0) return null;
        long x = (long) cellX * separation, z = (long) cellZ * separation;
        if (x * x + z * z < (long) ORIGIN_EXCLUSION * ORIGIN_EXCLUSION) return null;
        if (Math.abs(x) > 29_000_000L || Math.abs(z) > 29_000_000L) return null;
        return new IslandSite((int) x, (int) z, cellX, cellZ);
    }

    @Override
    public Optional<IslandSite> nearestChaosIsland(long worldSeed, int blockX, int blockZ, int separation, int size) {
        if (separation <= 0) throw new IllegalArgumentException("separation must be positive");
        // Adding half a separation before floor division rounds to the nearest cell: with
        // separation 1000, x 1499 maps to 1 and 1500 to 2. The 3x3 search covers cells left empty
        // by the exclusions, and the strict comparison keeps the first of two equally close sites.
        int cellX = (int) Math.floorDiv(blockX + separation / 2L, separation);
        int cellZ = (int) Math.floorDiv(blockZ + separation / 2L, separation);
        IslandSite best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = cellX - 1; i <= cellX + 1; i++) {
            for (int j = cellZ - 1; j <= cellZ + 1; j++) {
                IslandSite candidate = site(worldSeed, i, j, separation, size);
                if (candidate == null) continue;
                long dx = (long) candidate.x() - blockX, dz = (long) candidate.z() - blockZ;
                long distance = dx * dx + dz * dz;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * The same world seed and centre always give the same island seed, so chaosIsland rebuilds an
     * identical island.
     */
    static long islandSeed(long worldSeed, int centerX, int centerZ) {
        return LatticeNoise.mix(LatticeNoise.hash(worldSeed, centerX, 1_382_989, centerZ));
    }

    @Override
    public int chaosIslandReach(int size) {
        return ChaosIslandModel.reachFor(size);
    }

    @Override
    public IslandShape chaosIsland(long worldSeed, int centerX, int centerZ, int size, List<Reserved> reserved) {
        // List.copyOf snapshots the reserved entries, so later changes to the caller's list do not
        // reach the model.
        return new ChaosIslandModel(islandSeed(worldSeed, centerX, centerZ), size, List.copyOf(reserved));
    }

    @Override
    public boolean cometAllowed(long worldSeed, int chunkMinX, int chunkMinZ, int separation, int size) {
        // Distances are measured from the chunk centre (+8 on each axis). Comets are refused
        // within 320 blocks of the origin and, when an island is found, unless it lies strictly
        // farther than its reach plus 112 blocks.
        long cx = chunkMinX + 8L, cz = chunkMinZ + 8L;
        if (cx * cx + cz * cz < (long) COMET_ORIGIN_EXCLUSION * COMET_ORIGIN_EXCLUSION) return false;
        Optional<IslandSite> site = nearestChaosIsland(worldSeed, chunkMinX + 8, chunkMinZ + 8, separation, size);
        if (site.isEmpty()) return true;
        long dx = site.get().x() - cx, dz = site.get().z() - cz;
        long keepOut = ChaosIslandModel.reachFor(size) + 48L + 64L;
        return dx * dx + dz * dz > keepOut * keepOut;
    }

    @Override
    public CometPlan planComet(long cometSeed, int centerX, int centerY, int centerZ, Optional<IslandSite> target) {
        // The order of draws from the random source is fixed: reordering them changes every comet
        // made from a given seed.
        SplittableRandom random = new SplittableRandom(cometSeed);
        double angle;
        // With a distinct target, the heading points at it, varied by up to 15 degrees either way;
        // otherwise the heading is uniformly random.
        if (target.isPresent() && (target.get().x() != centerX || target.get().z() != centerZ)) {
            angle = Math.atan2(target.get().z() - centerZ, target.get().x() - centerX)
                    + (random.nextDouble() - 0.5) * 2.0 * Math.toRadians(15.0);
        } else {
            angle = random.nextDouble() * Math.PI * 2.0;
        }
        // Length is 34 to 72, nucleus radius 3 to 6 and tail radius 4 to 9.
        int length = 34 + random.nextInt(39);
        int nucleus = 3 + random.nextInt(4);
        int tailRadius = 4 + random.nextInt(6);
        double bend = (random.nextDouble() - 0.5) * 0.4 * length;
        double lift = (random.nextDouble() - 0.5) * 0.1 * length;
        double ux = Math.cos(angle), uz = Math.sin(angle);
        double half = length / 2.0;
        // The head sits half a length ahead and 0.15·length lower, and the tail sits opposite and
        // as much higher: a length of 40 gives 20 blocks ahead and 6 down. The control point is
        // pushed sideways by bend (up to ±0.2·length) and up by lift (up to ±0.05·length).
        int headX = (int) Math.round(centerX + ux * half);
        int headZ = (int) Math.round(centerZ + uz * half);
        int headY = (int) Math.round(centerY - 0.15 * length);
        int tailX = (int) Math.round(centerX - ux * half);
        int tailZ = (int) Math.round(centerZ - uz * half);
        int tailY = (int) Math.round(centerY + 0.15 * length);
        int controlX = (int) Math.round(centerX - uz * bend);
        int controlZ = (int) Math.round(centerZ + ux * bend);
        int controlY = (int) Math.round(centerY + lift);
        return new CometPlan(random.nextLong(), headX, headY, headZ,
                controlX, controlY, controlZ, tailX, tailY, tailZ, nucleus, tailRadius);
    }

    @Override
    public CometShape comet(CometPlan plan) {
        // planComet's ranges always pass this check; it rejects only hand-built plans.
        if (plan.nucleusRadius() < 1 || plan.tailRadius() < 0) throw new IllegalArgumentException("Invalid comet radii");
        return new CometModel(plan);
    }

    /** Lists the guardian obelisk's blocks relative to its local origin. */
    @Override
    public List<ObeliskBlock> guardianObelisk(long seed) {
        List<ObeliskBlock> blocks = new ArrayList<>();
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                // The collar is a full 3x3 at y -1 and a ring of eight at y 0 with the centre left
                // open.
                blocks.add(new ObeliskBlock(x, -1, z, ObeliskMaterial.COLLAR));
                if (x != 0 || z != 0) blocks.add(new ObeliskBlock(x, 0, z, ObeliskMaterial.COLLAR));
            }
        for (int depth = 2; depth <= OBELISK_DEPTH; depth++) {
            // The taper is 1 - depth/28. At depth 2 this gives arms of about 4.05, half-width 1.21
            // and a core of 1.99; at depth 26 the arms shrink to about 1.05, the half-width is
            // held at 0.5 and the core is 0.61.
            double taper = 1.0 - depth / (OBELISK_DEPTH + 2.0);
            double arm = 0.8 + 3.5 * taper, halfWidth = Math.max(0.5, 1.3 * taper);
            double core = 0.5 + 1.6 * taper;
            int extent = (int) Math.ceil(arm);
            for (int x = -extent; x <= extent; x++)
                for (int z = -extent; z <= extent; z++) {
                    boolean onArm = (Math.abs(x) <= arm && Math.abs(z) <= halfWidth)
                            || (Math.abs(z) <= arm && Math.abs(x) <= halfWidth);
                    if (!onArm && Math.hypot(x, z) > core) continue;
                    // Below depth 18, blocks are dropped when the per-block noise falls under
                    // (depth - 18) / 12, which rises to 6/12 at depth 24 and 8/12 at depth 26, so
                    // the tip crumbles.
                    if (depth > 18 && LatticeNoise.unit(seed, x, depth, z) < (depth - 18) / 12.0) continue;
                    // Axis blocks at least 2 from the centre form the seam lines along the cross
                    // arms.
                    boolean seam = (x == 0 || z == 0) && Math.max(Math.abs(x), Math.abs(z)) >= 2;
                    blocks.add(new ObeliskBlock(x, -depth, z, seam ? ObeliskMaterial.SEAM : ObeliskMaterial.BODY));
                }
        }
        // The caged branch returns early, so a caged obelisk never gets fangs. The cage is a 5x5
        // shell of bars with corner posts up to dy 4, a full roof at dy 5 with a cap at its
        // centre, fang tips on the four corners at dy 6, and an outer collar ring at y 0.
        if (obeliskCaged(seed)) {
            for (int dy = 1; dy <= CAGE_HEIGHT; dy++)
                for (int x = -CAGE_RADIUS; x <= CAGE_RADIUS; x++)
                    for (int z = -CAGE_RADIUS; z <= CAGE_RADIUS; z++) {
                        boolean edgeX = Math.abs(x) == CAGE_RADIUS, edgeZ = Math.abs(z) == CAGE_RADIUS;
                        if (dy < CAGE_HEIGHT && !edgeX && !edgeZ) continue;
                        ObeliskMaterial material = (edgeX && edgeZ) ? ObeliskMaterial.CAGE_POST
                                : dy < CAGE_HEIGHT ? ObeliskMaterial.CAGE_BARS
                                : (x == 0 && z == 0 ? ObeliskMaterial.CAGE_CAP : ObeliskMaterial.CAGE_ROOF);
                        blocks.add(new ObeliskBlock(x, dy, z, material));
                    }
            for (int sx = -1; sx <= 1; sx += 2)
                for (int sz = -1; sz <= 1; sz += 2)
                    blocks.add(new ObeliskBlock(sx * CAGE_RADIUS, CAGE_HEIGHT + 1, sz * CAGE_RADIUS, ObeliskMaterial.FANG_TIP));
            for (int x = -CAGE_RADIUS; x <= CAGE_RADIUS; x++)
                for (int z = -CAGE_RADIUS; z <= CAGE_RADIUS; z++)
                    if (Math.abs(x) == CAGE_RADIUS || Math.abs(z) == CAGE_RADIUS)
                        blocks.add(new ObeliskBlock(x, 0, z, ObeliskMaterial.COLLAR));
            return List.copyOf(blocks);
        }
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2)
                for (int dy = 0; dy <= 3; dy++) {
                    // Fangs lean inward along the diagonals: the distances 3.2, 2.6, 2.0 and 1.4
                    // round to offsets of 2, 2, 1 and 1, and the tip sits at dy 3.
                    double distance = 3.2 - 0.6 * dy;
                    int x = (int) Math.round(sx * distance / Math.sqrt(2));
                    int z = (int) Math.round(sz * distance / Math.sqrt(2));
                    blocks.add(new ObeliskBlock(x, dy, z, dy == 3 ? ObeliskMaterial.FANG_TIP : ObeliskMaterial.FANG));
                }
        return List.copyOf(blocks);
    }

    @Override
    public boolean obeliskCaged(long seed) {
        // guardianObelisk makes the same test, so the two always agree for a seed.
        return LatticeNoise.unit(seed, 12, 74, 110) < CAGE_CHANCE;
    }

    @Override
    public ImplosionSchedule planImplosion(IslandShape island) {
        // Each call returns a new planner for the given island.
        return new ImplosionPlanner(island);
    }
}
