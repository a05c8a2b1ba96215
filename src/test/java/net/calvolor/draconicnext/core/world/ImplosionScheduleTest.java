/*
 * Checks the implosion schedule that collapses an island column by column. planImplosion orders
 * the island's columns, giving each one an offset, a front value and a low-to-high span of
 * vertical offsets, and advance(start, budget) returns the index reached after spending a budget
 * charged per block of span. Pebble is a one-block island used to pin down that charging exactly.
 */
package net.calvolor.draconicnext.core.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.api.world.WorldgenRules.ImplosionSchedule;
import net.calvolor.draconicnext.api.world.WorldgenRules.IslandMaterial;
import net.calvolor.draconicnext.api.world.WorldgenRules.IslandShape;
import net.calvolor.draconicnext.api.world.WorldgenRules.Landmark;

class ImplosionScheduleTest {
    private final WorldgenRules rules = CoreFactories.load().worldgenRules();

    /** A lone block at the centre of an otherwise empty disc of the given reach. */
    private record Pebble(int reach) implements IslandShape {
        public long seed() { return 5L; }
        public int radius() { return reach; }
        public int arenaRadius() { return 0; }
        public boolean clearsVanilla(int columnX, int columnZ) { return false; }
        public int minDy() { return -2; }
        public int maxDy() { return 2; }
        /**
         * Fills every slot with air first, so the shared buffer never keeps blocks from an earlier
         * column; only the centre holds stone, at index 2, which is dy 0.
         */
        public boolean column(int dx, int dz, IslandMaterial[] out) {
            Arrays.fill(out, IslandMaterial.AIR);
            if (dx != 0 || dz != 0) return false;
            out[-minDy()] = IslandMaterial.STONE;
            return true;
        }
        public int surface(int dx, int dz) { return dx == 0 && dz == 0 ? 0 : Integer.MIN_VALUE; }
        public List<Landmark> landmarks() { return List.of(); }
        public int heartDy() { return 0; }
        public int heartRadius() { return 0; }
    }

    @Test
    void islandCollapsesOutsideInAndAnUnboundedBudgetFinishesIt() {
        CoreFactory core = CoreFactories.load();
        IslandShape island = core.worldgenRules().chaosIsland(42L, 10_000, 0, 128, List.of());
        ImplosionSchedule schedule = core.worldgenRules().planImplosion(island);
        // An unbounded budget from index 0 runs through every column in one call.
        assertEquals(schedule.columns(), schedule.advance(0, Integer.MAX_VALUE));
        // The front never rises along the order and ends at 0, and the first column lies outside
        // the island's radius, so collapse runs from the outside in.
        for (int i = 1; i < schedule.columns(); i++) {
            assertTrue(schedule.front(i) <= schedule.front(i - 1), "front rises at " + i);
        }
        assertEquals(0.0, schedule.front(schedule.columns() - 1));
        assertTrue(Math.hypot(schedule.dx(0), schedule.dz(0)) > island.radius());
    }

    @Test
    void everyColumnIsScheduledOnceAndItsSpanCoversItsBlocks() {
        IslandShape island = rules.chaosIsland(42L, 10_000, 0, 128, List.of());
        ImplosionSchedule schedule = rules.planImplosion(island);
        Set<Long> seen = new HashSet<>();
        IslandMaterial[] column = new IslandMaterial[island.maxDy() - island.minDy() + 1];
        int solidColumns = 0;
        for (int i = 0; i < schedule.columns(); i++) {
            // Packs dx into the high 32 bits and dz into the low 32; masking dz keeps a negative
            // dz from spreading its sign bits over dx, and a repeated column makes add return
            // false.
            assertTrue(seen.add(((long) schedule.dx(i) << 32) ^ (schedule.dz(i) & 0xffffffffL)));
            // Columns with nothing in them still count toward uniqueness but skip the span check.
            if (!island.column(schedule.dx(i), schedule.dz(i), column)) continue;
            solidColumns++;
            for (int k = 0; k < column.length; k++) {
                if (column[k] == IslandMaterial.AIR) continue;
                int dy = island.minDy() + k;
                // Every non-air block's offset must fall within its column's low to high span.
                if (dy < schedule.low(i) || dy > schedule.high(i)) {
                    fail(column[k] + " at " + schedule.dx(i) + "," + dy + "," + schedule.dz(i)
                            + " outside " + schedule.low(i) + ".." + schedule.high(i));
                }
            }
        }
        assertTrue(solidColumns > 40_000, "solid columns: " + solidColumns);
    }

    @Test
    void budgetIsChargedPerBlockOfSpanAndAlwaysAdvances() {
        ImplosionSchedule schedule = rules.planImplosion(new Pebble(3));
        // 29 equals the number of integer points with dx² + dz² ≤ 9.
        assertEquals(29, schedule.columns());
        int centre = -1;
        for (int i = 0; i < schedule.columns(); i++) {
            if (schedule.dx(i) == 0 && schedule.dz(i) == 0) centre = i;
            else assertTrue(schedule.low(i) > schedule.high(i));
        }
        // The centre's span runs from -3 to 44, 48 blocks.
        assertEquals(-3, schedule.low(centre));
        assertEquals(44, schedule.high(centre));
        // The asserted results charge each empty column before the centre 1 unit and the centre
        // 48, so a budget of centre + 47 stops before it and centre + 48 passes it.
        assertEquals(centre, schedule.advance(0, centre));
        assertEquals(centre, schedule.advance(0, centre + 47));
        assertEquals(centre + 1, schedule.advance(0, centre + 48));
        // Starting at the centre, budgets of 1 and 0 still step past it, so each call advances at
        // least one column whatever the budget.
        assertEquals(centre + 1, schedule.advance(centre, 1));
        assertEquals(centre + 1, schedule.advance(centre, 0));
        // A start at or past the end returns the column count.
        assertEquals(29, schedule.advance(29, 100));
        assertEquals(29, schedule.advance(40, 100));
        // A reach of Short.MAX_VALUE is rejected when the schedule is planned.
        assertThrows(IllegalArgumentException.class, () -> rules.planImplosion(new Pebble(Short.MAX_VALUE)));
    }
}
