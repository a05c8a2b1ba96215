/*
 * Checks comet planning and comet shapes. planComet derives a plan from a seed and a spawn
 * position, optionally aimed at an island site, and comet turns that plan into a shape that
 * reports a material for any block position. The tests cover repeatable plans, the ranges of
 * length and radii, aiming, the heat shield leading and the tail trailing along the direction of
 * travel, and the rejection of impossible radii.
 */
package net.calvolor.draconicnext.core.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.api.world.WorldgenRules.CometMaterial;
import net.calvolor.draconicnext.api.world.WorldgenRules.CometPlan;
import net.calvolor.draconicnext.api.world.WorldgenRules.CometShape;
import net.calvolor.draconicnext.api.world.WorldgenRules.IslandSite;

class CometTest {
    private final WorldgenRules rules = CoreFactories.load().worldgenRules();

    @Test
    void cometPlanIsRepeatableAndItsHeadIsSolidCore() {
        CoreFactory core = CoreFactories.load();
        CometPlan plan = core.worldgenRules().planComet(7L, 0, 100, 0, Optional.empty());
        // Two calls with the same seed and position must give equal plans.
        assertEquals(plan, core.worldgenRules().planComet(7L, 0, 100, 0, Optional.empty()));
        CometShape shape = core.worldgenRules().comet(plan);
        CometMaterial head = shape.material(plan.headX(), plan.headY(), plan.headZ());
        assertTrue(head == CometMaterial.CORE || head == CometMaterial.ORE);
    }

    @Test
    void plansStayWithinTheirSizeRangesAndAimAtTheIsland() {
        // The island lies at (5000, 5000) and the spawn at x and z 0, so an aimed comet should
        // head at 45 degrees.
        IslandSite island = new IslandSite(5000, 5000, 1, 1);
        int minNucleus = 99, maxNucleus = 0, minTail = 99, maxTail = 0;
        double minLength = 999, maxLength = 0, widestFreeTurn = 0;
        for (long seed = 0; seed < 300; seed++) {
            CometPlan aimed = rules.planComet(seed, 0, 100, 0, Optional.of(island));
            double length = Math.hypot(aimed.headX() - aimed.tailX(), aimed.headZ() - aimed.tailZ());
            // atan2 of the tail-to-head vector gives the comet's heading in the x-z plane; it must
            // stay within 17 degrees of the island's bearing.
            double bearing = Math.toDegrees(Math.atan2(aimed.headZ() - aimed.tailZ(), aimed.headX() - aimed.tailX()));
            assertEquals(45.0, bearing, 17.0);
            // The head ends below the spawn height of 100 and the tail starts above it, so every
            // comet falls.
            assertTrue(aimed.headY() < 100 && aimed.tailY() > 100);
            minLength = Math.min(minLength, length);
            maxLength = Math.max(maxLength, length);
            minNucleus = Math.min(minNucleus, aimed.nucleusRadius());
            maxNucleus = Math.max(maxNucleus, aimed.nucleusRadius());
            minTail = Math.min(minTail, aimed.tailRadius());
            maxTail = Math.max(maxTail, aimed.tailRadius());
            CometPlan free = rules.planComet(seed, 0, 100, 0, Optional.empty());
            double turn = Math.toDegrees(Math.atan2(free.headZ() - free.tailZ(), free.headX() - free.tailX()));
            // IEEEremainder folds the difference from 45 into -180 to 180, so its absolute value
            // is the deviation; above 150 means that some free comet heads almost straight away
            // from the island.
            widestFreeTurn = Math.max(widestFreeTurn, Math.abs(Math.IEEEremainder(turn - 45.0, 360.0)));
        }
        // Over 300 seeds the length stays within 33 to 73, and the nucleus and tail radii reach
        // exactly 3 to 6 and 4 to 9.
        assertTrue(minLength >= 33 && maxLength <= 73, minLength + ".." + maxLength);
        assertEquals(3, minNucleus);
        assertEquals(6, maxNucleus);
        assertEquals(4, minTail);
        assertEquals(9, maxTail);
        assertTrue(widestFreeTurn > 150);
    }

    @Test
    void heatShieldLeadsAndTheTailTrails() {
        for (long seed = 0; seed < 8; seed++) {
            CometPlan plan = rules.planComet(seed, 0, 100, 0, Optional.empty());
            CometShape shape = rules.comet(plan);
            // The vector from the control point to the head is used as the direction of travel at
            // the head.
            double tx = plan.headX() - plan.controlX(), ty = plan.headY() - plan.controlY(), tz = plan.headZ() - plan.controlZ();
            Map<CometMaterial, Integer> counts = new EnumMap<>(CometMaterial.class);
            // Scans one block past each side of the reported bounds, so material outside the
            // bounds would also be counted and checked.
            for (int x = shape.minX() - 1; x <= shape.maxX() + 1; x++) {
                for (int y = shape.minY() - 1; y <= shape.maxY() + 1; y++) {
                    for (int z = shape.minZ() - 1; z <= shape.maxZ() + 1; z++) {
                        CometMaterial material = shape.material(x, y, z);
                        counts.merge(material, 1, Integer::sum);
                        // The dot product is positive ahead of the head along that direction and
                        // negative behind it.
                        double ahead = (x - plan.headX()) * tx + (y - plan.headY()) * ty + (z - plan.headZ()) * tz;
                        if (material == CometMaterial.HEAT_SHIELD) assertTrue(ahead > 0);
                        if (material == CometMaterial.TAIL || material == CometMaterial.TAIL_GLINT) assertTrue(ahead < 0);
                    }
                }
            }
            // Each of these five materials must appear at least once in every comet; tail glint is
            // not required.
            for (CometMaterial material : new CometMaterial[] {CometMaterial.HEAT_SHIELD, CometMaterial.CRUST,
                    CometMaterial.CORE, CometMaterial.ORE, CometMaterial.TAIL}) {
                assertTrue(counts.getOrDefault(material, 0) > 0, material + " in comet " + seed);
            }
        }
    }

    @Test
    void cometRejectsImpossibleRadii() {
        // Each plan has one of its last two values out of range, a zero in the first and a
        // negative in the second, and both must throw.
        assertThrows(IllegalArgumentException.class,
                () -> rules.comet(new CometPlan(7L, 0, 0, 0, 1, 1, 1, 9, 9, 9, 0, 4)));
        assertThrows(IllegalArgumentException.class,
                () -> rules.comet(new CometPlan(7L, 0, 0, 0, 1, 1, 1, 9, 9, 9, 3, -1)));
    }
}
