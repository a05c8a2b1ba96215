/*
 * Checks the dust and experience counts dropped by draconium ore. The random source is a lambda
 * that receives each roll's bound and returns the roll, so tests can record the bounds and force
 * the lowest or highest result. The asserted numbers pin down the base amount, the roll made for
 * each fortune level, the cap of 64 fortune rolls, and the saturation of experience at
 * Integer.MAX_VALUE.
 */
package net.calvolor.draconicnext.core.world;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.world.OreRules;

class DraconiumOreRulesTest {
    private final OreRules rules = CoreFactories.load().oreRules();

    @Test
    void fortuneAddsDustAndExperience() {
        CoreFactory core = CoreFactories.load();
        // Highest rolls at fortune 2: base roll 1 plus 2 for each of the two fortune levels, on
        // top of 3, gives 8.
        assertEquals(8, core.oreRules().draconiumDust(2, bound -> bound - 1));
        assertEquals(8, core.oreRules().draconiumExperience(2, bound -> 0));
    }

    @Test
    void dustRollsOnceForBaseAndOncePerFortuneLevelUpToSixtyFour() {
        List<Integer> bounds = new ArrayList<>();
        assertEquals(3, rules.draconiumDust(0, bound -> {
            bounds.add(bound);
            return 0;
        }));
        assertEquals(List.of(2), bounds);
        bounds.clear();
        // Fortune 3 with the highest rolls: bounds 2, 3, 3, 3 return 1, 2, 2, 2, which with the
        // base of 3 makes 10.
        assertEquals(10, rules.draconiumDust(3, bound -> {
            bounds.add(bound);
            return bound - 1;
        }));
        assertEquals(List.of(2, 3, 3, 3), bounds);
        // Only 64 fortune rolls are made even at level 1000: 3 + 1 + 64 × 2 = 132.
        assertEquals(132, rules.draconiumDust(1000, bound -> bound - 1));
        assertThrows(IllegalArgumentException.class, () -> rules.draconiumDust(-1, bound -> 0));
    }

    @Test
    void experienceRangesOverFiveAndNeverOverflows() {
        List<Integer> bounds = new ArrayList<>();
        // The base roll has bound 5, so the highest roll of 4 plus a base of 4 gives 8.
        assertEquals(8, rules.draconiumExperience(0, bound -> {
            bounds.add(bound);
            return bound - 1;
        }));
        assertEquals(List.of(5), bounds);
        // Both asserted values fit 4 plus the roll plus twice the fortune level, and a huge
        // fortune saturates at Integer.MAX_VALUE instead of wrapping.
        assertEquals(Integer.MAX_VALUE, rules.draconiumExperience(Integer.MAX_VALUE, bound -> 0));
        assertThrows(IllegalArgumentException.class, () -> rules.draconiumExperience(-1, bound -> 0));
    }
}
