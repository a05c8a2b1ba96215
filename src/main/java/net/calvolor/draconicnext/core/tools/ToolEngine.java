/*
 * Computes the numeric rules for tiered tools: which upgrades a tool type accepts and whether a
 * level step is allowed, energy capacity, mining speed and area, weapon and sweep damage, tree
 * felling, lunges, and smash and meteor strikes. It holds no state, and its tier values come from
 * three-entry tables read through checkTier, so only tiers 0 to 2 pass. Capacities are computed in
 * BigInteger and saturate at Long.MAX_VALUE instead of overflowing.
 */
package net.calvolor.draconicnext.core.tools;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.Set;

import net.calvolor.draconicnext.api.tools.ToolRules;
import net.calvolor.draconicnext.api.tools.ToolType;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;

public final class ToolEngine implements ToolRules {
    private static final int[] MAX_LEVEL = {2, 3, 3};
    private static final int[] ENCHANTABILITY = {18, 22, 26};
    private static final int[] BASE_DIG_RADIUS = {0, 1, 2};
    private static final int[] TREE_LIMIT = {256, 2048, 2048};
    private static final int[] FELL_RATE = {6, 16, 24};
    private static final double[] BASE_SWEEP = {1.0, 1.5, 2.5};
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    /** Scales base by (4 + level * (level + 3)) / 4, exact and saturating at Long.MAX_VALUE. */
    public static long upgradedCapacity(long base, int level) {
        if (base < 0 || level < 0) throw new IllegalArgumentException("Invalid capacity");
        // Example: level 2 gives a factor of 4 + 2 * 5 = 14, so base 1000 becomes 14000 >> 2 =
        // 3500.
        BigInteger value = BigInteger.valueOf(base)
                .multiply(BigInteger.valueOf(4L + (long) level * (level + 3))).shiftRight(2);
        return value.compareTo(LONG_MAX) >= 0 ? Long.MAX_VALUE : value.longValue();
    }

    /** Base at level 0, otherwise base * 2^(level + 1), saturating at Long.MAX_VALUE. */
    public static long gearCapacity(long base, int level) {
        if (base < 0 || level < 0) throw new IllegalArgumentException("Invalid capacity");
        if (level == 0) return base;
        // Capping the shift loses nothing, since any base above 0 shifted 63 bits already
        // saturates; base 1000 at level 2 gives 1000 << 3 = 8000.
        BigInteger value = BigInteger.valueOf(base).shiftLeft(Math.min(level, 62) + 1);
        return value.compareTo(LONG_MAX) >= 0 ? Long.MAX_VALUE : value.longValue();
    }

    @Override
    public Set<ToolUpgrade> validUpgrades(ToolType type) {
        // EnumSet.of gives a mutable set, and adding DIG_AOE a second time leaves it unchanged.
        Set<ToolUpgrade> v = EnumSet.of(ToolUpgrade.RF_CAPACITY);
        if (type.mining()) {
            v.add(ToolUpgrade.DIG_SPEED);
            v.add(ToolUpgrade.DIG_AOE);
        }
        if (type.weapon()) v.add(ToolUpgrade.ATTACK_DAMAGE);
        if (type.sweeps()) v.add(ToolUpgrade.ATTACK_AOE);
        // The hoe takes area-of-effect upgrades as well.
        if (type == ToolType.HOE) v.add(ToolUpgrade.DIG_AOE);
        return v;
    }

    @Override
    public int maxUpgradeLevel(int tier) {
        return MAX_LEVEL[checkTier(tier)];
    }

    // -1: no fixed upgrade point budget.
    @Override
    public int upgradeBudget(int tier) {
        checkTier(tier);
        return -1;
    }

    @Override
    public int upgradePoints(int level) {
        if (level < 0) throw new IllegalArgumentException("Negative upgrade level");
        // Points add up level by level, so level 3 costs 1 + 2 + 3 = 6.
        return level * (level + 1) / 2;
    }

    @Override
    public UpgradeCheck checkUpgrade(boolean valid, int maxLevel, int currentLevel, int targetLevel,
                                     int pointsUsed, int budget) {
        // The checks run in this order, so only a valid one-level step within maxLevel reaches the
        // budget test.
        if (!valid) return UpgradeCheck.NOT_APPLICABLE;
        if (targetLevel > maxLevel) return UpgradeCheck.LEVEL_TOO_HIGH;
        if (currentLevel >= targetLevel) return UpgradeCheck.ALREADY_APPLIED;
        if (currentLevel != targetLevel - 1) return UpgradeCheck.PREVIOUS_REQUIRED;
        // A negative budget, as upgradeBudget returns, skips this test; otherwise the current
        // level's points are swapped for the target's, e.g. 10 used, going from level 2 to 3 needs
        // 10 - 3 + 6 = 13.
        if (budget >= 0 && pointsUsed - upgradePoints(currentLevel)
                + upgradePoints(targetLevel) > budget) return UpgradeCheck.NO_CAPACITY;
        return UpgradeCheck.OK;
    }

    @Override
    public long capacity(long baseCapacity, int level) {
        return gearCapacity(baseCapacity, level);
    }

    @Override
    public float miningSpeed(double baseSpeed, int level, int speedPercent, boolean powered) {
        if (!powered) return 1.0F;
        // Example: base 8, level 2 and 50 percent give 8 * 3 * 0.5 = 12; unpowered tools get 1 at
        // any level.
        return (float) (baseSpeed * (Math.max(0, level) + 1)
                * Math.clamp(speedPercent, 1, 100) / 100.0);
    }

    @Override
    public int maxDigRadius(int tier, int level) {
        return BASE_DIG_RADIUS[checkTier(tier)] + Math.max(0, level);
    }

    @Override
    public int maxDigDepth(int tier, int level) {
        // Tier 1 at level 1 has radius 2, so its depth is 2 * 2 + 2 = 6.
        return checkTier(tier) == 0 ? 1 : 2 * maxDigRadius(tier, level) + 2;
    }

    @Override
    public int[] miningArea(int face, int radius, int depth) {
        if (face < 0 || face > 5 || radius < 0 || depth < 1) {
            throw new IllegalArgumentException("Invalid mining area");
        }
        int last = depth - 1;
        // On side faces the area is raised so that only one row lies below the target block.
        int sink = face >= 2 && radius > 0 ? radius - 1 : 0;
        // Returns min x, y, z then max x, y, z relative to the target; depth runs along y for
        // faces 0 and 1, z for 2 and 3, and x for 4 and 5, toward positive on even faces and
        // negative on odd ones, and the radius spans the other two axes.
        return switch (face) {
            case 0 -> new int[] {-radius, 0, -radius, radius, last, radius};
            case 1 -> new int[] {-radius, -last, -radius, radius, 0, radius};
            // Radius 2 gives sink 1, so y runs from -1 to 3.
            case 2 -> new int[] {-radius, sink - radius, 0, radius, sink + radius, last};
            case 3 -> new int[] {-radius, sink - radius, -last, radius, sink + radius, 0};
            case 4 -> new int[] {0, sink - radius, -radius, last, sink + radius, radius};
            default -> new int[] {-last, sink - radius, -radius, 0, sink + radius, radius};
        };
    }

    @Override
    public int[] affordableArea(long stored, int radius, int depth, long costPerBlock) {
        if (radius < 0 || depth < 1 || costPerBlock < 0L) {
            throw new IllegalArgumentException("Invalid area request");
        }
        // Wide beats deep: the radius shrinks first, then the depth.
        for (int r = radius; r >= 0; r--) {
            // Example: stored 100, radius 2, depth 3, cost 2: 25 * 3 * 2 = 150 fails, then 9 * 3 *
            // 2 = 54 fits, giving {1, 3}.
            if (affordable(stored, r, depth, costPerBlock)) return new int[] {r, depth};
        }
        for (int d = depth - 1; d >= 1; d--) {
            if (affordable(stored, 0, d, costPerBlock)) return new int[] {0, d};
        }
        // Even when a single block is unaffordable, radius 0 and depth 1 come back.
        return new int[] {0, 1};
    }

    private static boolean affordable(long stored, int radius, int depth, long costPerBlock) {
        long side = 2L * radius + 1L;
        return BigInteger.valueOf(side * side * depth).multiply(BigInteger.valueOf(costPerBlock))
                .compareTo(BigInteger.valueOf(stored)) <= 0;
    }

    /**
     * A negative target hardness counts as 0; a target of 1.5 skips blocks harder than 15.
     */
    @Override
    public boolean skipAreaBlock(float targetHardness, float blockHardness) {
        // Unbreakable blocks and blocks more than ten times harder than the target are skipped.
        return blockHardness < 0.0F
                || blockHardness > Math.max(0.0F, targetHardness) * 10.0F;
    }

    @Override
    public double attackDamage(double baseDamage, int level, boolean powered) {
        if (!powered) return baseDamage * 0.25;
        int l = Math.max(0, level);
        // Base 10 at level 2 gives 10 * 1.3 + 4 = 17.
        return baseDamage * (1.0 + 0.15 * l) + 2 * l;
    }

    @Override
    public double maxAttackRadius(ToolType type, int tier, int level) {
        checkTier(tier);
        // Tier 1 at level 2 gives 1.5 + 2.5 = 4.0.
        return type.sweeps() ? BASE_SWEEP[tier] + 1.25 * Math.max(0, level) : 0.0;
    }

    @Override
    public float sweepCharge() {
        return 0.9F;
    }

    @Override
    public double sweepDamage(double damage, double distance, double radius) {
        if (radius <= 0.0) return 0.0;
        // Damage falls linearly to half at the radius and stays there beyond it; distance 2 of
        // radius 4 keeps 75%.
        return damage * (1.0 - 0.5 * Math.clamp(distance / radius, 0.0, 1.0));
    }

    @Override
    public double cycleAttackRadius(double value, double max, boolean reverse) {
        if (max <= 0.0) return 0.0;
        // With max 4 the values run 0, 1, 2, 3, 4, then back to 0, and reverse from 0 jumps to 4;
        // the epsilon keeps rounding error from wrapping a step early.
        double step = max / 4.0;
        double epsilon = step / 100.0;
        if (reverse) {
            return value - step < -epsilon ? max : Math.max(0.0, value - step);
        }
        return value + step > max + epsilon ? 0.0 : Math.min(max, value + step);
    }

    @Override
    public int cycle(int value, int min, int max) {
        // A value at max or outside the range restarts at min.
        return value >= min && value < max ? value + 1 : min;
    }

    @Override
    public int enchantability(int tier) {
        return ENCHANTABILITY[checkTier(tier)];
    }

    @Override
    public int treeHarvestLimit(int tier) {
        return TREE_LIMIT[checkTier(tier)];
    }

    @Override
    public int treeFellRate(int tier) {
        return FELL_RATE[checkTier(tier)];
    }

    @Override
    public int treeConnectionRadius() {
        return 1;
    }

    @Override
    public int reaperLevel(ToolType type, int tier, int level) {
        checkTier(tier);
        // A tier 2 weapon at level 3 gets 2 + 1 + 1 = 4.
        return type.weapon() ? tier + 1 + (level >= 3 ? 1 : 0) : 0;
    }

    @Override
    public int maxLungeLevel(int tier, boolean awakened) {
        return switch (checkTier(tier)) {
            case 0 -> 1;
            case 1 -> awakened ? 4 : 3;
            default -> 4;
        };
    }

    @Override
    public float lungeExhaustion(int tier, int level) {
        checkTier(tier);
        if (level <= 0) return 0.0F;
        // Levels below 4 are cheap above the base tier; the base tier and level 4 cost more.
        if (tier != 0 && level < 4) return 0.6F * level;
        // Tier 1 at level 2 costs 1.2, while tier 0 at level 1 costs 4.0.
        return 4.0F * level;
    }

    @Override
    public int lungeMinFood(int tier, int level) {
        checkTier(tier);
        return tier != 0 && level < 4 ? 1 : 7;
    }

    @Override
    public double lungeImpulse(int level) {
        if (level <= 0) return 0.0;
        return level >= 4 ? 2.4 : 0.05 + 0.45 * level;
    }

    @Override
    public double lungeLift(int level) {
        return level >= 4 ? 0.32 : 0.0;
    }

    @Override
    public double smashThreshold() {
        return 1.5;
    }

    @Override
    public double smashDamage(double fall) {
        // The negated test also rejects NaN; the pieces meet at 20 for fall 4 and 40 for fall 12,
        // and the 160 cap is reached at fall 108.
        if (!(fall > smashThreshold())) return 0.0;
        double damage = fall <= 4.0
                ? 5.0 * fall
                : fall <= 12.0
                        ? 20.0 + 2.5 * (fall - 4.0)
                        : 40.0 + 1.25 * (fall - 12.0);
        return Math.min(160.0, damage);
    }

    @Override
    public double launchSpeed(double height) {
        if (!(height > 0.0)) return 0.0;
        double low = 0.0;
        double high = 6.0;
        // Forty halvings shrink the bracket to 6 / 2^40; returning high gives a speed that reaches
        // the height, and heights beyond rise(6) return 6.
        for (int i = 0; i < 40; i++) {
            double mid = (low + high) / 2.0;
            if (rise(mid) >= height) {
                high = mid;
            } else {
                low = mid;
            }
        }
        return high;
    }

    // Height reached from the given upward speed with gravity 0.08 and drag 0.98 per tick.
    private static double rise(double speed) {
        double y = 0.0;
        // Adds each tick's speed, then applies gravity and drag, until the speed is no longer
        // positive.
        for (double v = speed; v > 0.0; v = (v - 0.08) * 0.98) y += v;
        return y;
    }

    @Override
    public double meteorRadius(double fall) {
        // The radius reaches its cap of 12 at fall 45.
        return Math.clamp(3.0 + Math.max(0.0, fall) / 5.0, 3.0, 12.0);
    }

    @Override
    public double meteorDamage(double fall, double distance, double radius) {
        if (radius <= 0.0 || distance > radius) return 0.0;
        // Fall 4 gives 20 at the centre and 20 * 0.7 = 14 at half the radius; the edge keeps 40%.
        return (8.0 + 0.6 * smashDamage(fall))
                * (1.0 - 0.6 * Math.clamp(distance / radius, 0.0, 1.0));
    }

    @Override
    public int meteorOrbs(double fall) {
        // Fall 10 gives 3 + 2 = 5 orbs.
        return Math.clamp(3 + (int) (Math.max(0.0, fall) / 4.0), 3, 12);
    }

    @Override
    public double orbDamage(double fall) {
        return Math.min(30.0, 6.0 + Math.max(0.0, fall) / 2.0);
    }

    private static int checkTier(int tier) {
        // Returns the tier so a check and a table index fit in one expression.
        if (tier < 0 || tier > 2) throw new IllegalArgumentException("Invalid tool tier");
        return tier;
    }
}
