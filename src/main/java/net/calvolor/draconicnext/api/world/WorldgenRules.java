/*
 * Declares the world generation rules for chaos islands, comets, guardian obelisks and island
 * implosion, each keyed by a seed and block coordinates passed in. Shapes come back as objects
 * that answer per position or per column. A CometShape gives a bounding box and a material for
 * each world block, and an IslandShape fills a column of IslandMaterial at an offset from its
 * centre. An ImplosionSchedule is planned from an IslandShape. Comet planning receives the nearest
 * island site, if any, so comets can take an island into account.
 */
package net.calvolor.draconicnext.api.world;

import java.util.List;
import java.util.Optional;

public interface WorldgenRules {
    int chaosIslandY(int yOffset);

    Optional<WorldgenRules.IslandSite> nearestChaosIsland(long worldSeed, int blockX, int blockZ, int separation, int size);

    int chaosIslandReach(int size);

    /**
     * reserved lists dx and dz offsets from the centre that the caller passes in alongside the
     * island size.
     */
    WorldgenRules.IslandShape chaosIsland(long worldSeed, int centerX, int centerZ, int size,
                                          List<WorldgenRules.Reserved> reserved);

    boolean cometAllowed(long worldSeed, int chunkMinX, int chunkMinZ, int separation, int size);

    WorldgenRules.CometPlan planComet(long seed, int centreX, int centreY, int centreZ,
                                      Optional<WorldgenRules.IslandSite> island);

    WorldgenRules.CometShape comet(WorldgenRules.CometPlan plan);

    List<WorldgenRules.ObeliskBlock> guardianObelisk(long seed);

    boolean obeliskCaged(long seed);

    WorldgenRules.ImplosionSchedule planImplosion(WorldgenRules.IslandShape site);

    enum CometMaterial {
        AIR,
        HEAT_SHIELD,
        CRUST,
        CORE,
        ORE,
        TAIL,
        TAIL_GLINT;

        /**
         * Every material except AIR counts as solid, including both tail kinds.
         */
        public boolean solid() {
            return this != AIR;
        }
    }

    interface CometShape {
        int minX();

        int minY();

        int minZ();

        int maxX();

        int maxY();

        int maxZ();

        WorldgenRules.CometMaterial material(int worldX, int worldY, int worldZ);
    }

    enum IslandMaterial {
        AIR,
        CAVITY,
        SURFACE,
        SCORCH,
        CRUST,
        STONE,
        STRATA,
        SCAR,
        SCAR_GLOW,
        FISSURE_GLOW,
        ARENA_FLOOR,
        ARENA_RISER,
        ARENA_INLAY,
        HEART_PLINTH,
        GEODE_SHELL,
        GEODE_LINING,
        GEODE_ORE,
        SPIRE,
        SPIRE_CORE,
        SOCKET,
        SOCKET_CORE,
        DEBRIS,
        DEBRIS_CORE,
        DEBRIS_ORE;

        /**
         * CAVITY counts as empty along with AIR; every other material is solid.
         */
        public boolean solid() {
            return this != AIR && this != CAVITY;
        }
    }

    /**
     * Carries the seed, three points named head, control and tail, and two radii; comet receives
     * nothing but this plan, so the plan must hold everything the shape needs.
     */
    record CometPlan(long seed, int headX, int headY, int headZ, int controlX, int controlY, int controlZ,
                     int tailX, int tailY, int tailZ, int nucleusRadius, int tailRadius) {
    }

    record IslandSite(int x, int z, int cellX, int cellZ) {
    }

    interface ImplosionSchedule {
        int columns();

        int dx(int column);

        int dz(int column);

        int low(int column);

        int high(int column);

        double front(int column);

        int advance(int column, int tick);
    }

    interface IslandShape {
        long seed();

        int radius();

        int arenaRadius();

        int reach();

        boolean clearsVanilla(int columnX, int columnZ);

        int minDy();

        int maxDy();

        /**
         * Takes an array the caller allocates and returns a boolean instead of a new array.
         */
        boolean column(int dx, int dz, WorldgenRules.IslandMaterial[] out);

        int surface(int dx, int dz);

        List<WorldgenRules.Landmark> landmarks();

        int heartDy();

        int heartRadius();
    }

    /**
     * Positions are offsets in the same dx, dy, dz form that the shape's column and surface
     * methods use.
     */
    record Landmark(WorldgenRules.Landmark.Kind kind, int dx, int dy, int dz, int radius, int height) {
        public enum Kind {
            SPIRE,
            SOCKET,
            DEBRIS
        }
    }

    /**
     * One block of the obelisk as offsets and a material; guardianObelisk returns the whole
     * structure as a list of these, built from a seed alone.
     */
    record ObeliskBlock(int dx, int dy, int dz, WorldgenRules.ObeliskMaterial material) {
    }

    enum ObeliskMaterial {
        BODY,
        SEAM,
        COLLAR,
        FANG,
        FANG_TIP,
        CAGE_BARS,
        CAGE_POST,
        CAGE_ROOF,
        CAGE_CAP
    }

    record Reserved(int dx, int dz) {
    }
}
