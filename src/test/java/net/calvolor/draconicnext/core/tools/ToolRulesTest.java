/*
 * Exercises the tool rules from CoreFactories.load(): upgrade checks, per-type upgrade tables and
 * per-tier limits, energy capacity, mining speed and area, attack and sweep damage, cycling
 * helpers, lunge costs, mace smash and meteor values, and tree felling. Each test calls the rules
 * object directly with plain numbers and compares the result with a fixed value. The assertions
 * therefore also pin the input ranges: arguments used as tiers accept 0 to 2 and throw
 * IllegalArgumentException for 3, and negative sizes or levels throw.
 */
package net.calvolor.draconicnext.core.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumSet;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.tools.ToolRules;
import net.calvolor.draconicnext.api.tools.ToolRules.UpgradeCheck;
import net.calvolor.draconicnext.api.tools.ToolType;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import org.junit.jupiter.api.Test;

class ToolRulesTest {
    /**
     * JUnit creates a new test instance for each test method, so every test gets rules from its
     * own factory load.
     */
    private final ToolRules rules = CoreFactories.load().toolRules();

    @Test
    void upgradeCheckThroughCoreFactory() {
        CoreFactory core = CoreFactories.load();
        ToolRules tools = core.toolRules();
        int budget = tools.upgradeBudget(1);
        // Tier 1's own maximum level and budget are fed back into checkUpgrade, so the rules must
        // accept a request built from their own limits.
        assertEquals(UpgradeCheck.OK, tools.checkUpgrade(true, tools.maxUpgradeLevel(1), 1, 2, 1, budget));
    }

    @Test
    void upgradeReasonsComeInOrder() {
        // Here the false flag yields NOT_APPLICABLE before any of the numbers are considered.
        assertEquals(UpgradeCheck.NOT_APPLICABLE, rules.checkUpgrade(false, 3, 5, 4, 100, 0));
        assertEquals(UpgradeCheck.LEVEL_TOO_HIGH, rules.checkUpgrade(true, 2, 3, 3, 100, 0));
        // ALREADY_APPLIED comes out both when the second and third numbers are equal (2, 2) and
        // when the second is larger (3, 1).
        assertEquals(UpgradeCheck.ALREADY_APPLIED, rules.checkUpgrade(true, 3, 2, 2, 100, 0));
        assertEquals(UpgradeCheck.ALREADY_APPLIED, rules.checkUpgrade(true, 3, 3, 1, 100, 0));
        // A second number of 0 against 2 gives PREVIOUS_REQUIRED, while 1 against 2 on the next
        // lines gets through to the limit check.
        assertEquals(UpgradeCheck.PREVIOUS_REQUIRED, rules.checkUpgrade(true, 3, 0, 2, 100, 0));
        // These two lines differ only in the last argument, 2 versus 3, so that argument is the
        // limit NO_CAPACITY is judged against.
        assertEquals(UpgradeCheck.NO_CAPACITY, rules.checkUpgrade(true, 3, 1, 2, 1, 2));
        assertEquals(UpgradeCheck.OK, rules.checkUpgrade(true, 3, 1, 2, 1, 3));
        // A last argument of -1, which upgradeBudget returns for tier 2, passes even with a fifth
        // argument of 1000.
        assertEquals(UpgradeCheck.OK, rules.checkUpgrade(true, 3, 1, 2, 1_000, -1));
    }

    @Test
    void upgradeTablesPerTypeAndTier() {
        // EnumSet equality means each returned set must match exactly, with no extra upgrades.
        assertEquals(EnumSet.of(ToolUpgrade.RF_CAPACITY, ToolUpgrade.DIG_SPEED, ToolUpgrade.DIG_AOE),
                rules.validUpgrades(ToolType.PICKAXE));
        assertEquals(EnumSet.of(ToolUpgrade.RF_CAPACITY, ToolUpgrade.ATTACK_DAMAGE, ToolUpgrade.ATTACK_AOE),
                rules.validUpgrades(ToolType.SWORD));
        assertEquals(EnumSet.of(ToolUpgrade.RF_CAPACITY, ToolUpgrade.DIG_AOE), rules.validUpgrades(ToolType.HOE));
        assertEquals(EnumSet.of(ToolUpgrade.RF_CAPACITY, ToolUpgrade.ATTACK_DAMAGE),
                rules.validUpgrades(ToolType.MACE));
        // STAFF's set is exactly the union of the PICKAXE and SWORD sets.
        assertEquals(EnumSet.of(ToolUpgrade.RF_CAPACITY, ToolUpgrade.DIG_SPEED, ToolUpgrade.DIG_AOE,
                ToolUpgrade.ATTACK_DAMAGE, ToolUpgrade.ATTACK_AOE), rules.validUpgrades(ToolType.STAFF));

        // Unlike the other methods here, upgradePoints accepts 3, so only its negative input is
        // checked below.
        assertEquals(2, rules.maxUpgradeLevel(0));
        assertEquals(3, rules.maxUpgradeLevel(2));
        assertEquals(-1, rules.upgradeBudget(2));
        assertEquals(0, rules.upgradePoints(0));
        assertEquals(6, rules.upgradePoints(3));
        assertEquals(22, rules.enchantability(1));
        assertThrows(IllegalArgumentException.class, () -> rules.maxUpgradeLevel(3));
        assertThrows(IllegalArgumentException.class, () -> rules.upgradeBudget(-1));
        assertThrows(IllegalArgumentException.class, () -> rules.upgradePoints(-1));
        assertThrows(IllegalArgumentException.class, () -> rules.enchantability(3));
    }

    @Test
    void capacityDoublesPerLevelAndSaturates() {
        // Level 0 leaves the base unchanged and level 2 turns 1000 into 8000; level 61 on base 1
        // gives 2^62, the largest power of two a positive long holds.
        assertEquals(1_000, rules.capacity(1_000, 0));
        assertEquals(8_000, rules.capacity(1_000, 2));
        assertEquals(1L << 62, rules.capacity(1, 61));
        // One more level would pass Long.MAX_VALUE, so the result saturates there; a huge level,
        // and half of MAX_VALUE at level 1, saturate the same way.
        assertEquals(Long.MAX_VALUE, rules.capacity(1, 62));
        assertEquals(Long.MAX_VALUE, rules.capacity(1, Integer.MAX_VALUE));
        assertEquals(Long.MAX_VALUE, rules.capacity(Long.MAX_VALUE / 2, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.capacity(-1, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.capacity(1, -1));
    }

    @Test
    void miningSpeedAndReach() {
        // The boolean gates the speed: the inputs that give 15 when true give 1 when false.
        // All-zero bonuses give 0.1 rather than 0, and a negative level with 150 returns the base
        // 10 unchanged.
        assertEquals(15F, rules.miningSpeed(10, 2, 50, true));
        assertEquals(1F, rules.miningSpeed(10, 2, 50, false));
        // Compared with a tolerance because 0.1 has no exact float value.
        assertEquals(.1F, rules.miningSpeed(10, 0, 0, true), 1e-6F);
        assertEquals(10F, rules.miningSpeed(10, -3, 150, true));

        // Depth grows faster than radius: the same (2, 2) arguments that would be tested for
        // radius give depth 10, and depth is at least 1 even at (0, 3).
        assertEquals(0, rules.maxDigRadius(0, 0));
        assertEquals(3, rules.maxDigRadius(1, 2));
        assertEquals(1, rules.maxDigDepth(0, 3));
        assertEquals(4, rules.maxDigDepth(1, 0));
        assertEquals(10, rules.maxDigDepth(2, 2));
        assertThrows(IllegalArgumentException.class, () -> rules.maxDigDepth(3, 0));
    }

    @Test
    void miningAreaFollowsTheFaceAndRaisesSideAreas() {
        // Each array reads as minimum x, y, z then maximum x, y, z around the hit block. Radius 2
        // spans -2..2 across the face and depth 3 spans 3 blocks along the face axis: face 0 gives
        // y 0..2, face 1 y -2..0, faces 2 and 3 use z, faces 4 and 5 x.
        assertArrayEquals(new int[] {-2, 0, -2, 2, 2, 2}, rules.miningArea(0, 2, 3));
        assertArrayEquals(new int[] {-2, -2, -2, 2, 0, 2}, rules.miningArea(1, 2, 3));
        // On the side faces the vertical span is lifted by one, y -1..3 instead of -2..2.
        assertArrayEquals(new int[] {-2, -1, 0, 2, 3, 2}, rules.miningArea(2, 2, 3));
        assertArrayEquals(new int[] {-2, -1, -2, 2, 3, 0}, rules.miningArea(3, 2, 3));
        assertArrayEquals(new int[] {0, -1, -2, 2, 3, 2}, rules.miningArea(4, 2, 3));
        assertArrayEquals(new int[] {-2, -1, -2, 0, 3, 2}, rules.miningArea(5, 2, 3));
        // Radius 0 shrinks the cross-section to a single column and removes the lift, while depth
        // still reaches z -2.
        assertArrayEquals(new int[] {0, 0, -2, 0, 0, 0}, rules.miningArea(3, 0, 3));
        // Face indexes above 5, a negative radius and a depth below 1 are rejected.
        assertThrows(IllegalArgumentException.class, () -> rules.miningArea(6, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.miningArea(1, -1, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.miningArea(1, 1, 0));
    }

    @Test
    void affordableAreaShrinksRadiusThenDepth() {
        // At 10 per block, radius 2 and depth 3 is 5·5·3 = 75 blocks costing 750, so 1000 keeps it
        // and 749 drops to radius 1 (27 blocks, 270). With 20, radius 0 at depth 3 costs 30, so
        // depth shrinks to 2.
        assertArrayEquals(new int[] {2, 3}, rules.affordableArea(1_000, 2, 3, 10));
        assertArrayEquals(new int[] {1, 3}, rules.affordableArea(749, 2, 3, 10));
        assertArrayEquals(new int[] {0, 2}, rules.affordableArea(20, 2, 3, 10));
        // Depth stays at 1 even when a single block costs more than the energy.
        assertArrayEquals(new int[] {0, 1}, rules.affordableArea(5, 2, 3, 10));
        // Zero cost per block keeps the requested size with no energy at all.
        assertArrayEquals(new int[] {4, 9}, rules.affordableArea(0, 4, 9, 0));
        // Radius 1 at depth 2 is 18 blocks at half of MAX_VALUE, far beyond a long; the result
        // must not overflow into an affordable value, and 2 blocks (MAX_VALUE - 1) fit.
        assertArrayEquals(new int[] {0, 2}, rules.affordableArea(Long.MAX_VALUE, 1, 2, Long.MAX_VALUE / 2));
        assertThrows(IllegalArgumentException.class, () -> rules.affordableArea(10, -1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.affordableArea(10, 1, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.affordableArea(10, 1, 1, -1));
    }

    @Test
    void areaSkipsUnbreakableAndMuchHarderBlocks() {
        // Block hardness -1 is skipped. With a first value of 2 the cutoff falls between 20 and
        // 20.5, consistent with ten times that value; with 0 or -1 only hardness 0 passes.
        assertTrue(rules.skipAreaBlock(2, -1));
        assertFalse(rules.skipAreaBlock(2, 20));
        assertTrue(rules.skipAreaBlock(2, 20.5F));
        assertFalse(rules.skipAreaBlock(0, 0));
        assertTrue(rules.skipAreaBlock(0, .1F));
        assertTrue(rules.skipAreaBlock(-1, .5F));
        assertFalse(rules.skipAreaBlock(-1, 0));
    }

    @Test
    void attackDamageAndSweeps() {
        // Disabled, the same inputs give a quarter of the base, 2.5 from 10; level -1 adds nothing
        // to the base.
        assertEquals(17, rules.attackDamage(10, 2, true), 1e-12);
        assertEquals(10, rules.attackDamage(10, -1, true), 1e-12);
        assertEquals(2.5, rules.attackDamage(10, 2, false), 1e-12);

        assertEquals(1, rules.maxAttackRadius(ToolType.SWORD, 0, 0));
        assertEquals(2.75, rules.maxAttackRadius(ToolType.STAFF, 1, 1));
        assertEquals(5, rules.maxAttackRadius(ToolType.SWORD, 2, 2));
        // AXE gets radius 0, yet tier 3 still throws for it, so the tier is validated even for a
        // type without a sweep.
        assertEquals(0, rules.maxAttackRadius(ToolType.AXE, 2, 3));
        assertThrows(IllegalArgumentException.class, () -> rules.maxAttackRadius(ToolType.AXE, 3, 0));

        // Sweep damage falls from full at the centre to half at the radius, 10, 7.5 and 5 for
        // distances 0, 1 and 2, and stays at half beyond it; radius 0 deals nothing.
        assertEquals(10, rules.sweepDamage(10, 0, 2));
        assertEquals(7.5, rules.sweepDamage(10, 1, 2));
        assertEquals(5, rules.sweepDamage(10, 2, 2));
        assertEquals(5, rules.sweepDamage(10, 9, 2));
        assertEquals(0, rules.sweepDamage(10, 0, 0));
    }

    @Test
    void cyclesWrapAround() {
        // Steps by 1 between 0 and the maximum. A step landing just past an end (3.005 to 4.005,
        // or 0.995 to -0.005) snaps to that end, one clearly past it (3.5 to 4.5) wraps to 0, and
        // reversing from 0 wraps to the maximum.
        assertEquals(1, rules.cycleAttackRadius(0, 4, false));
        assertEquals(4, rules.cycleAttackRadius(3.005, 4, false));
        assertEquals(0, rules.cycleAttackRadius(3.5, 4, false));
        assertEquals(0, rules.cycleAttackRadius(4, 4, false));
        assertEquals(1.5, rules.cycleAttackRadius(2.5, 4, true));
        assertEquals(0, rules.cycleAttackRadius(.995, 4, true));
        assertEquals(4, rules.cycleAttackRadius(0, 4, true));
        assertEquals(0, rules.cycleAttackRadius(3, 0, false));

        // Stepping past the top wraps to the minimum, and values outside the range, 7 and -1 in
        // 1..3, both come back as 1.
        assertEquals(1, rules.cycle(0, 0, 3));
        assertEquals(0, rules.cycle(3, 0, 3));
        assertEquals(1, rules.cycle(7, 1, 3));
        assertEquals(1, rules.cycle(-1, 1, 3));
    }

    @Test
    void reaperLevelForWeapons() {
        // Weapon types get at least 1 even with zero arguments, PICKAXE gets 0, and a first
        // argument of 3 throws.
        assertEquals(1, rules.reaperLevel(ToolType.SWORD, 0, 0));
        assertEquals(2, rules.reaperLevel(ToolType.MACE, 1, 2));
        assertEquals(4, rules.reaperLevel(ToolType.SPEAR, 2, 3));
        assertEquals(0, rules.reaperLevel(ToolType.PICKAXE, 2, 5));
        assertThrows(IllegalArgumentException.class, () -> rules.reaperLevel(ToolType.SWORD, 3, 0));
    }

    @Test
    void lungeByTierAndLevel() {
        // Level 4 is reached only with the flag true from the second argument's value 1 upward.
        assertEquals(1, rules.maxLungeLevel(0, true));
        assertEquals(3, rules.maxLungeLevel(1, false));
        assertEquals(4, rules.maxLungeLevel(1, true));
        assertEquals(4, rules.maxLungeLevel(2, true));

        // Level 4 costs far more than level 3: exhaustion 16 against 1.8 and minimum food 7
        // against 1, and below it is the only level with lift.
        assertEquals(0F, rules.lungeExhaustion(1, 0));
        assertEquals(4F, rules.lungeExhaustion(0, 1));
        assertEquals(1.8F, rules.lungeExhaustion(1, 3), 1e-6F);
        assertEquals(16F, rules.lungeExhaustion(1, 4));
        assertEquals(7, rules.lungeMinFood(0, 1));
        assertEquals(1, rules.lungeMinFood(1, 3));
        assertEquals(7, rules.lungeMinFood(1, 4));
        assertThrows(IllegalArgumentException.class, () -> rules.lungeMinFood(3, 1));

        assertEquals(0, rules.lungeImpulse(0));
        assertEquals(1.4, rules.lungeImpulse(3), 1e-12);
        assertEquals(2.4, rules.lungeImpulse(4));
        assertEquals(0, rules.lungeLift(3));
        assertEquals(.32, rules.lungeLift(4));
    }

    @Test
    void maceSmashCurveIsCapped() {
        // The threshold itself and NaN both give 0. Damage rises 5 per unit up to 4 (10, 20), then
        // more slowly: 35 at 10, 40 at 12, 50 at 20, 160 at 200.
        assertEquals(0, rules.smashDamage(rules.smashThreshold()));
        assertEquals(0, rules.smashDamage(Double.NaN));
        assertEquals(10, rules.smashDamage(2));
        assertEquals(20, rules.smashDamage(4));
        assertEquals(35, rules.smashDamage(10));
        assertEquals(40, rules.smashDamage(12));
        assertEquals(50, rules.smashDamage(20));
        assertEquals(160, rules.smashDamage(200));
    }

    @Test
    void maceLaunchAndMeteor() {
        // Launch speed grows sublinearly, 0.368 at 1 and 0.910 at 5, and reaches 6 for a very
        // large input; NaN gives 0.
        assertEquals(0, rules.launchSpeed(0));
        assertEquals(0, rules.launchSpeed(Double.NaN));
        assertEquals(.368_129, rules.launchSpeed(1), 1e-6);
        assertEquals(.909_661, rules.launchSpeed(5), 1e-6);
        assertEquals(6, rules.launchSpeed(10_000), 1e-9);

        // Radius and orb count are held between 3 and 12 for these inputs; orb damage starts at 6
        // for negative input and reaches 30 at 100.
        assertEquals(3, rules.meteorRadius(-5));
        assertEquals(5, rules.meteorRadius(10));
        assertEquals(12, rules.meteorRadius(100));
        // The value is 29 at the centre and 11.6 at distance 5 with radius 5; any distance beyond
        // the radius, even 5.1, or a zero radius gives 0.
        assertEquals(29, rules.meteorDamage(10, 0, 5), 1e-12);
        assertEquals(11.6, rules.meteorDamage(10, 5, 5), 1e-12);
        assertEquals(0, rules.meteorDamage(10, 5.1, 5));
        assertEquals(0, rules.meteorDamage(10, 0, 0));
        assertEquals(3, rules.meteorOrbs(-1));
        assertEquals(5, rules.meteorOrbs(8));
        assertEquals(12, rules.meteorOrbs(100));
        assertEquals(6, rules.orbDamage(-4));
        assertEquals(11, rules.orbDamage(10));
        assertEquals(30, rules.orbDamage(100));
    }

    @Test
    void treeFellingLimits() {
        // Both limits are indexed 0 to 2 like the other per-tier values: harvest limit 256 to 2048
        // and fell rate 6 to 24.
        assertEquals(256, rules.treeHarvestLimit(0));
        assertEquals(2_048, rules.treeHarvestLimit(2));
        assertEquals(6, rules.treeFellRate(0));
        assertEquals(24, rules.treeFellRate(2));
        assertEquals(1, rules.treeConnectionRadius());
        assertThrows(IllegalArgumentException.class, () -> rules.treeHarvestLimit(3));
        assertThrows(IllegalArgumentException.class, () -> rules.treeFellRate(-1));
    }
}
