/*
 * Checks where chaos islands are placed, their height and reach, and where comets may spawn.
 * nearestChaosIsland takes a seed, a query position, a lattice spacing and an island size, and
 * returns the nearest allowed lattice site together with its lattice indices, or empty.
 * chaosIslandY and chaosIslandReach map a height offset and a size to numbers, and cometAllowed
 * rejects spawns near the origin or within range of an island.
 */
package net.calvolor.draconicnext.core.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.api.world.WorldgenRules.IslandSite;

class ChaosIslandSiteTest {
    private final WorldgenRules rules = CoreFactories.load().worldgenRules();

    @Test
    void nearestIslandSitsOnTheClosestLatticePoint() {
        CoreFactory core = CoreFactories.load();
        // The nearest lattice point to (400, 400) is the origin, which is skipped, so the expected
        // site is one spacing away along z at index (0, 1).
        assertEquals(Optional.of(new IslandSite(0, 10_000, 0, 1)),
                core.worldgenRules().nearestChaosIsland(0L, 400, 400, 10_000, 128));
        // Both asserted heights, 88 for offset 0 and 38 for offset -50, fit 88 plus the offset.
        assertEquals(88, core.worldgenRules().chaosIslandY(0));
    }

    @Test
    void sitesSkipTheOriginRingAndTheWorldBorder() {
        // At spacing 1000, a query at the origin finds no site at all.
        assertEquals(Optional.empty(), rules.nearestChaosIsland(7L, 0, 0, 1000, 128));
        assertEquals(Optional.of(new IslandSite(2000, 0, 2, 0)), rules.nearestChaosIsland(7L, 1600, 0, 1000, 128));
        assertEquals(Optional.of(new IslandSite(-2000, 0, -2, 0)), rules.nearestChaosIsland(7L, -1600, -100, 1000, 128));
        // A site at index (1, 0) is still given at 29,000,000, but the lattice point at 30,000,000
        // is not returned.
        assertEquals(Optional.of(new IslandSite(29_000_000, 0, 1, 0)),
                rules.nearestChaosIsland(7L, 29_000_000, 0, 29_000_000, 128));
        assertEquals(Optional.empty(), rules.nearestChaosIsland(7L, 30_000_000, 0, 30_000_000, 128));
        // A spacing of zero is rejected.
        assertThrows(IllegalArgumentException.class, () -> rules.nearestChaosIsland(7L, 0, 0, 0, 128));
    }

    @Test
    void islandHeightFollowsTheOffsetAndReachGrowsWithSize() {
        assertEquals(38, rules.chaosIslandY(-50));
        // All three sizes fit a reach of 64 plus 1.75 times the size: 134 for 40, 288 for 128 and
        // 624 for 320.
        assertEquals(134, rules.chaosIslandReach(40));
        assertEquals(288, rules.chaosIslandReach(128));
        assertEquals(624, rules.chaosIslandReach(320));
    }

    @Test
    void cometsAreKeptOffTheOrigin() {
        CoreFactory core = CoreFactories.load();
        assertFalse(core.worldgenRules().cometAllowed(0L, 0, 0, 10_000, 128));
    }

    @Test
    void cometsKeepClearOfTheOriginRingAndIslandReach() {
        // Along +x at spacing 10000, the origin clearance ends between 304 and 320; near the site
        // at (10000, 0) the cut-off falls between x 9591 and 9592 at z -8.
        assertFalse(rules.cometAllowed(0L, 304, 0, 10_000, 128));
        assertTrue(rules.cometAllowed(0L, 320, 0, 10_000, 128));
        assertFalse(rules.cometAllowed(0L, 9592, -8, 10_000, 128));
        assertTrue(rules.cometAllowed(0L, 9591, -8, 10_000, 128));
        assertTrue(rules.cometAllowed(0L, 400, 0, 1000, 128));
    }
}
