/*
 * Checks the chaos island shape that the world-gen rules build from a seed, a site position, a
 * size and a list of reserved columns. Tests read the island one column at a time: column fills a
 * caller-owned array that spans minDy to maxDy and reports whether anything stands there, while
 * surface gives the top block's vertical offset. The buffer and at helpers size that array and
 * turn a vertical offset into an index, and ring supplies reserved points for the socket and spire
 * checks. Together the tests cover the plinth, repeatability per site, arena terraces and inlays,
 * the heart geode, landmarks and the reach and vanilla-clearing limits.
 */
package net.calvolor.draconicnext.core.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.api.world.WorldgenRules.IslandMaterial;
import net.calvolor.draconicnext.api.world.WorldgenRules.IslandShape;
import net.calvolor.draconicnext.api.world.WorldgenRules.Landmark;
import net.calvolor.draconicnext.api.world.WorldgenRules.Reserved;

class ChaosIslandShapeTest {
    private final WorldgenRules rules = CoreFactories.load().worldgenRules();

    /**
     * One slot per vertical offset in the inclusive range, so a shape with minDy -3 and maxDy 2
     * needs 6 slots.
     */
    private static IslandMaterial[] buffer(IslandShape shape) {
        return new IslandMaterial[shape.maxDy() - shape.minDy() + 1];
    }

    /**
     * Shifts dy so that minDy lands on index 0; a dy outside the shape's range throws
     * ArrayIndexOutOfBoundsException rather than reading a wrong slot.
     */
    private static IslandMaterial at(IslandShape shape, IslandMaterial[] column, int dy) {
        return column[dy - shape.minDy()];
    }

    /**
     * Twelve reserved points: six at radius 38, spaced 60 degrees apart, and six at radius 86,
     * each turned 0.5 radians further; for i = 0 these round to (38, 0) and (75, 41).
     */
    private static List<Reserved> ring() {
        List<Reserved> reserved = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            double angle = Math.PI * 2 * i / 6;
            reserved.add(new Reserved((int) Math.round(Math.cos(angle) * 38), (int) Math.round(Math.sin(angle) * 38)));
            reserved.add(new Reserved((int) Math.round(Math.cos(angle + 0.5) * 86), (int) Math.round(Math.sin(angle + 0.5) * 86)));
        }
        return reserved;
    }

    @Test
    void islandSpansItsSizeWithThePlinthAtTheCentre() {
        CoreFactory core = CoreFactories.load();
        // The arguments are the seed, the site's two horizontal coordinates, the size and the
        // reserved columns; size 128 is also the radius asserted next.
        IslandShape shape = core.worldgenRules().chaosIsland(42L, 10_000, 0, 128, List.of());
        assertEquals(128, shape.radius());
        assertEquals(core.worldgenRules().chaosIslandReach(128), shape.reach());
        IslandMaterial[] column = buffer(shape);
        assertTrue(shape.column(0, 0, column));
        assertEquals(IslandMaterial.HEART_PLINTH, at(shape, column, -1));
        // The centre column's top block is the plinth at offset -1, the same slot checked in the
        // column above.
        assertEquals(-1, shape.surface(0, 0));
        // A buffer one slot short is rejected outright instead of being partly filled.
        assertThrows(IllegalArgumentException.class,
                () -> shape.column(0, 0, new IslandMaterial[column.length - 1]));
    }

    @Test
    void shapeIsDeterministicPerSiteAndDiffersBetweenSites() {
        IslandShape a = rules.chaosIsland(42L, 10_000, 0, 128, ring());
        IslandShape b = rules.chaosIsland(42L, 10_000, 0, 128, ring());
        // Same seed and size, but the site coordinates are swapped, so only the site position
        // differs from a and b.
        IslandShape other = rules.chaosIsland(42L, 0, 10_000, 128, ring());
        assertEquals(a.seed(), b.seed());
        assertEquals(a.landmarks(), b.landmarks());
        assertNotEquals(a.seed(), other.seed());
        assertNotEquals(a.landmarks(), other.landmarks());
        IslandMaterial[] left = buffer(a);
        IslandMaterial[] right = buffer(b);
        int differing = 0;
        // A 45 by 45 grid with step 9 (offsets -200 to 196), 2025 columns in all; over 100 of them
        // must differ in surface height between the two sites.
        for (int dx = -200; dx <= 200; dx += 9) {
            for (int dz = -200; dz <= 200; dz += 9) {
                // Both the return value and every slot of the filled arrays must match for the
                // same site.
                assertEquals(a.column(dx, dz, left), b.column(dx, dz, right));
                assertArrayEquals(left, right);
                if (a.surface(dx, dz) != other.surface(dx, dz)) differing++;
            }
        }
        assertTrue(differing > 100);
        // A size of 15 is rejected when the shape is built.
        assertThrows(IllegalArgumentException.class, () -> rules.chaosIsland(42L, 0, 0, 15, List.of()));
    }

    @Test
    void arenaRisesInTerracesOutToItsRim() {
        IslandShape shape = rules.chaosIsland(42L, 10_000, 0, 128, List.of());
        assertEquals(60, shape.arenaRadius());
        IslandMaterial[] column = buffer(shape);
        List<Integer> heights = new ArrayList<>();
        // Walks outward along +x from 3 to one short of the arena radius, recording each new
        // height only when it changes from the last one.
        for (int dx = 3; dx < shape.arenaRadius(); dx++) {
            int top = shape.surface(dx, 0);
            shape.column(dx, 0, column);
            // The first two steps, dx 3 and 4, still stand on the plinth; every later one must be
            // arena floor or an inlay.
            Set<IslandMaterial> expected = dx <= 4 ? EnumSet.of(IslandMaterial.HEART_PLINTH)
                    : EnumSet.of(IslandMaterial.ARENA_FLOOR, IslandMaterial.ARENA_INLAY);
            assertTrue(expected.contains(at(shape, column, top)), "floor at " + dx);
            if (heights.isEmpty() || heights.get(heights.size() - 1) != top) heights.add(top);
        }
        // Four terraces rising 3 blocks at a time, from the plinth height -1 up to 8.
        assertEquals(List.of(-1, 2, 5, 8), heights);
        int inlays = 0;
        for (int dx = -55; dx <= 55; dx++) {
            for (int dz = -55; dz <= 55; dz++) {
                // Keeps only columns in the ring between radius 6 and 55, which skips the plinth
                // and stays inside the 60-block arena.
                if (dx * dx + dz * dz > 55 * 55 || dx * dx + dz * dz < 36) continue;
                shape.column(dx, dz, column);
                if (at(shape, column, shape.surface(dx, dz)) == IslandMaterial.ARENA_INLAY) inlays++;
            }
        }
        // More than 240 inlay columns across that ring.
        assertTrue(inlays > 6 * 40, "ley-line inlays: " + inlays);
    }

    @Test
    void heartGeodeHangsBelowTheArena() {
        IslandShape shape = rules.chaosIsland(42L, 10_000, 0, 128, List.of());
        assertEquals(-26, shape.heartDy());
        assertEquals(13, shape.heartRadius());
        IslandMaterial[] column = buffer(shape);
        shape.column(0, 0, column);
        // The heart's centre block is hollow, with the plinth sitting directly on top of it at
        // offset -25.
        assertEquals(IslandMaterial.CAVITY, at(shape, column, shape.heartDy()));
        assertEquals(IslandMaterial.HEART_PLINTH, at(shape, column, shape.heartDy() + 1));
        Set<IslandMaterial> below = EnumSet.noneOf(IslandMaterial.class);
        // Scans the 12 blocks under the heart centre, offsets -38 to -27, for the geode's lining
        // and an outer shell or ore layer.
        for (int dy = shape.heartDy() - 12; dy < shape.heartDy(); dy++) below.add(at(shape, column, dy));
        assertTrue(below.contains(IslandMaterial.GEODE_LINING));
        assertTrue(below.contains(IslandMaterial.GEODE_SHELL) || below.contains(IslandMaterial.GEODE_ORE));
        // Five blocks off centre is still inside the 13-block cavity, while twenty blocks off is
        // outside it.
        shape.column(5, 0, column);
        assertEquals(IslandMaterial.CAVITY, at(shape, column, shape.heartDy()));
        shape.column(0, 20, column);
        assertNotEquals(IslandMaterial.CAVITY, at(shape, column, shape.heartDy()));
    }

    @Test
    void reservedColumnsGetSocketsAndSpiresKeepTheirDistance() {
        List<Reserved> reserved = ring();
        IslandShape shape = rules.chaosIsland(42L, 10_000, 0, 128, reserved);
        IslandMaterial[] column = buffer(shape);
        int sockets = 0, spires = 0;
        for (Landmark landmark : shape.landmarks()) {
            // Each socket must sit on one of the reserved columns, with its dy equal to that
            // column's surface and a socket core in that block.
            if (landmark.kind() == Landmark.Kind.SOCKET) {
                sockets++;
                assertTrue(reserved.contains(new Reserved(landmark.dx(), landmark.dz())));
                shape.column(landmark.dx(), landmark.dz(), column);
                assertEquals(landmark.dy(), shape.surface(landmark.dx(), landmark.dz()));
                assertEquals(IslandMaterial.SOCKET_CORE, at(shape, column, landmark.dy()));
            } else if (landmark.kind() == Landmark.Kind.SPIRE) {
                spires++;
                for (Reserved point : reserved) {
                    // Every spire stays at least 14 blocks plus its own radius away from every
                    // reserved point.
                    assertTrue(Math.hypot(point.dx() - landmark.dx(), point.dz() - landmark.dz())
                            >= 14 + landmark.radius());
                }
            }
        }
        // Twelve sockets, one for each reserved point, and exactly 18 spires for this seed.
        assertEquals(reserved.size(), sockets);
        assertEquals(18, spires);
    }

    @Test
    void nothingStandsBeyondReachAndVanillaClearingFadesOut() {
        IslandShape shape = rules.chaosIsland(42L, 10_000, 0, 128, List.of());
        IslandMaterial[] column = buffer(shape);
        // Pre-filling with stone shows that a column beyond reach overwrites every slot with air
        // instead of leaving old contents.
        Arrays.fill(column, IslandMaterial.STONE);
        assertFalse(shape.column(0, -shape.reach() - 1, column));
        assertTrue(Arrays.stream(column).allMatch(material -> material == IslandMaterial.AIR));
        int cleared = 0, kept = 0;
        // One sample per degree on three circles: radius 239 is always cleared, 289 (one past the
        // reach of 288 for size 128) never is, and at 264 some samples are cleared and some kept.
        for (int step = 0; step < 360; step++) {
            double angle = Math.toRadians(step);
            // The int cast truncates toward zero, so these points never lie farther than 239
            // blocks from the centre.
            assertTrue(shape.clearsVanilla((int) (Math.cos(angle) * 239), (int) (Math.sin(angle) * 239)));
            assertFalse(shape.clearsVanilla((int) Math.round(Math.cos(angle) * 289), (int) Math.round(Math.sin(angle) * 289)));
            if (shape.clearsVanilla((int) Math.round(Math.cos(angle) * 264), (int) Math.round(Math.sin(angle) * 264))) cleared++;
            else kept++;
        }
        assertTrue(cleared > 0 && kept > 0, cleared + " cleared, " + kept + " kept");
    }
}
