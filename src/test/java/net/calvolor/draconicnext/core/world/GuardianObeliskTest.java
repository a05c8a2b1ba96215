/*
 * Checks the guardian obelisk, which the rules return as a list of blocks, each a position offset
 * and a material chosen from a seed. obeliskCaged tells whether a seed gets a cage crown (seed 0)
 * or a fang crown (seed 1), and the tests count blocks by material and by row to check the crowns,
 * the tapering body and the crumbling base. count and row are plain filters over the list.
 */
package net.calvolor.draconicnext.core.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.api.world.WorldgenRules.ObeliskBlock;
import net.calvolor.draconicnext.api.world.WorldgenRules.ObeliskMaterial;

class GuardianObeliskTest {
    private final WorldgenRules rules = CoreFactories.load().worldgenRules();

    private static long count(List<ObeliskBlock> blocks, ObeliskMaterial material) {
        return blocks.stream().filter(block -> block.material() == material).count();
    }

    private static int row(List<ObeliskBlock> blocks, int dy) {
        return (int) blocks.stream().filter(block -> block.dy() == dy).count();
    }

    @Test
    void obeliskIsDeterministicAndStaysBelowItsCrown() {
        CoreFactory core = CoreFactories.load();
        List<ObeliskBlock> blocks = core.worldgenRules().guardianObelisk(0L);
        assertEquals(blocks, core.worldgenRules().guardianObelisk(0L));
        // Every block lies between dy -26 and 6, and turning positions into a set shows that no
        // two blocks share a position.
        assertTrue(blocks.stream().allMatch(block -> block.dy() <= 6 && block.dy() >= -26));
        Set<List<Integer>> positions = new HashSet<>();
        for (ObeliskBlock block : blocks) positions.add(List.of(block.dx(), block.dy(), block.dz()));
        assertEquals(blocks.size(), positions.size());
    }

    @Test
    void cagedObeliskHasACageAndTheOtherFourFangs() {
        assertTrue(rules.obeliskCaged(0L));
        List<ObeliskBlock> caged = rules.guardianObelisk(0L);
        // Exactly one cage cap, sitting at (0, 5, 0).
        assertEquals(List.of(new ObeliskBlock(0, 5, 0, ObeliskMaterial.CAGE_CAP)),
                caged.stream().filter(block -> block.material() == ObeliskMaterial.CAGE_CAP).toList());
        assertEquals(20, count(caged, ObeliskMaterial.CAGE_POST));
        assertEquals(48, count(caged, ObeliskMaterial.CAGE_BARS));
        assertEquals(33, count(caged, ObeliskMaterial.COLLAR));
        assertEquals(0, count(caged, ObeliskMaterial.FANG));
        // Any fang tips on the caged crown sit at dy 6 on the four diagonal corners (±2, ±2).
        assertTrue(caged.stream().filter(block -> block.material() == ObeliskMaterial.FANG_TIP)
                .allMatch(block -> block.dy() == 6 && Math.abs(block.dx()) == 2 && Math.abs(block.dz()) == 2));

        assertFalse(rules.obeliskCaged(1L));
        List<ObeliskBlock> fanged = rules.guardianObelisk(1L);
        assertEquals(12, count(fanged, ObeliskMaterial.FANG));
        assertEquals(4, count(fanged, ObeliskMaterial.FANG_TIP));
        assertEquals(17, count(fanged, ObeliskMaterial.COLLAR));
        // The fanged crown has no material whose name starts with CAGE, which covers the cap,
        // posts and bars.
        assertTrue(fanged.stream().noneMatch(block -> block.material().name().startsWith("CAGE")));
        assertTrue(fanged.stream().filter(block -> block.material() == ObeliskMaterial.FANG_TIP)
                .allMatch(block -> block.dy() == 3));
    }

    @Test
    void bodyTapersAndCrumblesOnlyBelowDepthEighteen() {
        List<ObeliskBlock> a = rules.guardianObelisk(1L);
        List<ObeliskBlock> b = rules.guardianObelisk(4L);
        // Row -2 holds 45 blocks, 12 of them seam, and row -18 narrows to 9.
        assertEquals(45, row(a, -2));
        assertEquals(12, a.stream().filter(block -> block.dy() == -2 && block.material() == ObeliskMaterial.SEAM).count());
        assertEquals(9, row(a, -18));
        int previous = Integer.MAX_VALUE;
        // From dy -2 down to -18 both seeds give the same row sizes, and no row is wider than the
        // one above it.
        for (int dy = -2; dy >= -18; dy--) {
            assertEquals(row(a, dy), row(b, dy));
            assertTrue(row(a, dy) <= previous);
            previous = row(a, dy);
        }
        int deepA = 0, deepB = 0;
        // Below -18, each of the eight rows holds at most 5 blocks and totals stay under 40, and
        // the two seeds differ, so only this deep part varies by seed.
        for (int dy = -19; dy >= -26; dy--) {
            assertTrue(row(a, dy) <= 5 && row(b, dy) <= 5);
            deepA += row(a, dy);
            deepB += row(b, dy);
        }
        assertTrue(deepA < 40 && deepB < 40);
        assertNotEquals(deepA, deepB);
    }
}
