/*
 * Supplies the tuning constants and pure formulas behind several machines: smelter heat, speed and
 * ore yield, chest and infuser energy buffers and spin, disenchanting costs, spawner tiers and
 * delays, soul drops, detector settings and signal, and weather, time and warp costs. Callers pass
 * in the current state, such as heat, spin or a detector config, and get back the next state, so
 * the engine keeps no mutable fields of its own. Randomness comes in through IntUnaryOperator and
 * DoubleSupplier arguments, so results can be reproduced with fixed suppliers. Tiers and stored
 * states outside their range are clamped, while invalid cost inputs throw
 * IllegalArgumentException.
 */
package net.calvolor.draconicnext.core.machines;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.IntUnaryOperator;

import net.calvolor.draconicnext.api.machines.MachineRules;

public final class MachineRulesEngine implements MachineRules {
    /**
     * Ticks in one day cycle. SKIP_24 adds it outright, and celestialTarget also uses it as the
     * modulus for time of day.
     */
    private static final int DAY = 24_000;

    /**
     * Indexed by core tier after clamping to 0..3, so any higher tier reuses the last row.
     */
    private static final SmelterProfile[] SMELTER = {
            new SmelterProfile(120, 1_000, 10, 5),
            new SmelterProfile(60, 1_800, 40, 10),
            new SmelterProfile(24, 3_200, 120, 20),
            new SmelterProfile(6, 6_000, 400, 50),
    };
    /**
     * Serves both as the heat lost per idle update and as the feed interval.
     */
    private static final int SMELTER_COOLING = 10;
    private static final int INFUSER_SPIN = 40;
    private static final int INFUSER_SPIN_DOWN = 4;
    private static final long INFUSER_MIN_RATE = 100_000L;
    private static final long INFUSER_MAX_RATE = 1_000_000L;

    @Override
    public SmelterProfile smelterProfile(int coreTier) {
        // Out-of-range tiers never throw. For example, tier 7 returns row 3 and tier -1 returns
        // row 0.
        return SMELTER[Math.clamp(coreTier, 0, SMELTER.length - 1)];
    }

    @Override
    public int smelterHeat(int heat, boolean working, int heatGain) {
        if (heatGain < 0) throw new IllegalArgumentException("Negative smelter heat gain");
        // A stored heat outside 0..MAX_SMELTER_HEAT is normalised before stepping, so the result
        // always stays within that range.
        int clamped = Math.clamp(heat, 0, MAX_SMELTER_HEAT);
        return working ? Math.min(MAX_SMELTER_HEAT, clamped + heatGain) : Math.max(0, clamped - SMELTER_COOLING);
    }

    @Override
    public double smelterSpeed(int heat) {
        // Because 0.75 is a double, the division is floating-point. Speed rises linearly from 0.25
        // at zero heat to 1.0 at full heat, and half heat gives 0.625.
        return 0.25 + 0.75 * Math.clamp(heat, 0, MAX_SMELTER_HEAT) / MAX_SMELTER_HEAT;
    }

    @Override
    public int oreYield(int coreTier, int baseCount, IntUnaryOperator random) {
        if (baseCount < 0) throw new IllegalArgumentException("Negative smelting result");
        // Tier 2 doubles the output and adds a third share when random.applyAsInt(2) returns 0.
        // With baseCount 4, that gives 8 or 12.
        return switch (Math.clamp(coreTier, 0, 3)) {
            case 0 -> baseCount;
            case 1 -> baseCount * 2;
            case 2 -> baseCount * 2 + (random.applyAsInt(2) == 0 ? baseCount : 0);
            default -> baseCount * 3;
        };
    }

    @Override
    public int smelterFeedInterval() {
        return SMELTER_COOLING;
    }

    @Override
    public long chestCapacity() {
        return 2_000_000L;
    }

    @Override
    public long chestReceive() {
        return 40_000L;
    }

    @Override
    public long infuserCapacity() {
        return 4_000_000L;
    }

    @Override
    public long infuserReceive() {
        return 400_000L;
    }

    @Override
    public int infuserMaxSpin() {
        return INFUSER_SPIN;
    }

    @Override
    public long infuserRate(int spin) {
        // Multiplying before dividing in long arithmetic avoids truncating early. Spin 20 gives
        // 100000 + 900000 * 20 / 40 = 550000.
        return INFUSER_MIN_RATE + (INFUSER_MAX_RATE - INFUSER_MIN_RATE)
                * Math.clamp(spin, 0, INFUSER_SPIN) / INFUSER_SPIN;
    }

    @Override
    public int infuserSpin(int spin, boolean charged) {
        // Spin climbs by 1 per charged update but falls by 4 per uncharged one. Reaching full spin
        // takes 40 updates, and stopping from it takes 10.
        int clamped = Math.clamp(spin, 0, INFUSER_SPIN);
        return charged
                ? Math.min(INFUSER_SPIN, clamped + 1)
                : Math.max(0, clamped - INFUSER_SPIN_DOWN);
    }

    @Override
    public int disenchantCost(int level, int anvilCost, double multiplier) {
        if (level < 1 || anvilCost < 0 || !Double.isFinite(multiplier) || multiplier < 0.0) {
            throw new IllegalArgumentException("Invalid disenchantment cost parameters");
        }
        // With level 3, anvilCost 4 and multiplier 1, the cost is ceil(2 + 3 * 6 / 2.0) = 11.
        double cost = Math.ceil(multiplier * (2.0 + level * (2 + anvilCost) / 2.0));
        // Capping before the cast keeps a huge multiplier from wrapping to a wrong int.
        return (int) Math.min(Integer.MAX_VALUE, cost);
    }

    @Override
    public int strippedRepairCost(int repairCost, int remainingEnchantments) {
        if (repairCost < 0 || remainingEnchantments < 0) {
            throw new IllegalArgumentException("Invalid enchantment repair state");
        }
        // The repair cost resets only when stripping leaves no enchantments, and is otherwise kept
        // unchanged.
        return remainingEnchantments == 0 ? 0 : repairCost;
    }

    private static final SpawnerTier[] SPAWNER = {
            new SpawnerTier(2, 300, 16, false, 6, 3),
            new SpawnerTier(3, 200, 32, false, 10, 3),
            new SpawnerTier(4, 120, 0, true, 14, 4),
            new SpawnerTier(6, 60, 0, true, 20, 5),
    };
    private static final int MAX_COUNT = 64;
    private static final int MAX_INTERVAL = 1_200;
    private static final int MIN_RANGE = 2;

    @Override
    public SpawnerTier spawnerTier(int tier) {
        return SPAWNER[Math.clamp(tier, 0, SPAWNER.length - 1)];
    }

    @Override
    public int spawnDelay(int tier, List<Integer> intervals, IntUnaryOperator random) {
        int index = Math.clamp(tier, 0, SPAWNER.length - 1);
        // The intervals list overrides the defaults only when it has exactly one entry per tier.
        // Any other size falls back to the table, and override values are floored at 1.
        int base = intervals.size() == SPAWNER.length
                ? Math.max(1, intervals.get(index))
                : SPAWNER[index].interval();
        // This scales the base by 80..120 percent when random returns 0..40. The long math
        // prevents overflow. Base 300 with a roll of 0 gives 240.
        return Math.max(1, (int) ((long) base * (80 + random.applyAsInt(41)) / 100L));
    }

    @Override
    public int spawnAttempts(int tier) {
        return spawnerTier(tier).batch() * 3;
    }

    @Override
    public int spawnerRetryDelay() {
        return 40;
    }

    @Override
    public int spawnedMobAnchorTicks() {
        return 900;
    }

    @Override
    public double soulChance(boolean passive, int reaperLevel, int soulDropChance, int passiveSoulDropChance) {
        int odds = passive ? passiveSoulDropChance : soulDropChance;
        if (odds < 1) throw new IllegalArgumentException("Soul odds must be at least one");
        // This is the chance that at least one of reaperLevel independent 1-in-odds rolls
        // succeeds. For example, odds 10 at level 2 gives 1 - 0.81 = 0.19. Odds below 1 throw even
        // when reaperLevel is 0.
        return reaperLevel <= 0 ? 0.0 : 1.0 - Math.pow(1.0 - 1.0 / odds, reaperLevel);
    }

    @Override
    public boolean dropSoul(
            boolean passive,
            int reaperLevel,
            int soulDropChance,
            int passiveSoulDropChance,
            DoubleSupplier random
    ) {
        double chance = soulChance(passive, reaperLevel, soulDropChance, passiveSoulDropChance);
        // The random supplier is only drawn from when the chance is positive.
        return chance > 0.0 && random.getAsDouble() < chance;
    }

    private static int minInterval(boolean advanced) {
        return advanced ? 4 : 20;
    }

    private static int maxRange(boolean advanced) {
        return advanced ? 48 : 12;
    }

    @Override
    public DetectorConfig adjustDetector(
            DetectorConfig config,
            boolean advanced,
            DetectorAdjustment adjustment,
            boolean largeStep
    ) {
        // Validating first means adjustments start from a legal config even if the stored one is
        // out of bounds.
        var current = validateDetector(config, advanced);
        int interval = current.scanInterval();
        int range = current.range();
        int threshold = current.threshold();
        int full = current.fullAt();
        boolean pulse = current.pulseMode();

        // Adjustments come in down/up pairs: even ordinals decrease, odd ordinals increase.
        int sign = adjustment.ordinal() % 2 == 0 ? -1 : 1;
        switch (adjustment) {
            case INTERVAL_DOWN, INTERVAL_UP -> interval += sign * (advanced
                    ? (largeStep ? 40 : 2)
                    : (largeStep ? 100 : 5));
            case RANGE_DOWN, RANGE_UP -> range += sign * (largeStep ? 4 : 1);
            // Threshold is bounded by full, and full is bounded below by threshold, so threshold
            // never exceeds full.
            case THRESHOLD_DOWN, THRESHOLD_UP -> threshold = Math.clamp(
                    threshold + sign * (largeStep ? 8 : 1), 0, full
            );
            case FULL_DOWN, FULL_UP -> full = Math.clamp(
                    full + sign * (largeStep ? 8 : 1), threshold, MAX_COUNT
            );
            case TOGGLE_PULSE_MODE -> pulse = !pulse;
        }

        // The switch leaves interval and range unbounded, so they are clamped here. For example, a
        // basic interval of 20 stepped down by 5 comes back as 20.
        return validateDetector(new DetectorConfig(interval, range, threshold, full, pulse), advanced);
    }

    @Override
    public DetectorConfig validateDetector(DetectorConfig config, boolean advanced) {
        // Full is clamped first because it is the upper bound for threshold.
        int full = Math.clamp(config.fullAt(), 0, MAX_COUNT);
        return new DetectorConfig(
                Math.clamp(config.scanInterval(), minInterval(advanced), MAX_INTERVAL),
                Math.clamp(config.range(), MIN_RANGE, maxRange(advanced)),
                Math.clamp(config.threshold(), 0, full),
                full,
                config.pulseMode()
        );
    }

    @Override
    public long detectorScanCost(int range, double powerModifier) {
        if (range < 0 || !Double.isFinite(powerModifier) || powerModifier < 0.0) {
            throw new IllegalArgumentException("Invalid detector scan parameters");
        }
        // The cost grows with the square of the range. Range 12 at modifier 1 gives 40 + 720 =
        // 760.
        return Math.round((40.0 + 5.0 * range * range) * powerModifier);
    }

    @Override
    public int detectorSignal(int detected, int threshold, int fullAt) {
        if (detected < threshold) return 0;
        if (fullAt <= threshold) return 15;
        // Threshold 2, full 10 and detected 6 give 1 + 14 * 4 / 8 = 8. Counts at or beyond full
        // are capped at 15.
        return (int) Math.min(15L, 1L + 14L * (detected - threshold) / (fullAt - threshold));
    }

    @Override
    public int detectorPulseTicks() {
        return 4;
    }

    @Override
    public int detectorRetryTicks() {
        return 20;
    }

    @Override
    public long detectorCapacity() {
        return 250_000L;
    }

    @Override
    public long detectorReceive() {
        return 10_000L;
    }

    @Override
    public long weatherCost(CelestialAction action) {
        return switch (action) {
            case START_RAIN -> 200_000L;
            case START_STORM -> 500_000L;
            case STOP_RAIN -> 300_000L;
            // Any other action costs no energy here.
            default -> 0L;
        };
    }

    @Override
    public int ritualTicks() {
        return 160;
    }

    @Override
    public int weatherDuration(CelestialAction action, IntUnaryOperator random) {
        int minutes = switch (action) {
            case START_RAIN -> 6;
            case START_STORM -> 4;
            case STOP_RAIN -> 12;
            default -> throw new IllegalArgumentException("Not a weather action: " + action);
        };
        // Converts minutes to ticks at 20 per second, and the random part adds up to base again.
        // Rain becomes 7200 to 14400 ticks when random returns 0..base.
        int base = minutes * 60 * 20;
        return base + random.applyAsInt(base + 1);
    }

    @Override
    public long celestialTarget(CelestialAction action, long currentTime) {
        if (action == CelestialAction.SKIP_24) return currentTime + DAY;
        int timeOfDay = switch (action) {
            case SUN_RISE -> 23_500;
            case MID_DAY -> 6_000;
            case SUN_SET -> 12_500;
            case MOON_RISE -> 13_500;
            case MIDNIGHT -> 18_000;
            case MOON_SET -> 22_800;
            default -> throw new IllegalArgumentException("Not a time action: " + action);
        };
        // floorMod gives the ticks until the next occurrence, and a target already reached waits a
        // full day. At time 30000, SUN_SET gives an ahead of 6500, so the result is 36500.
        long ahead = Math.floorMod(timeOfDay - currentTime, (long) DAY);
        return currentTime + (ahead == 0 ? DAY : ahead);
    }

    @Override
    public int warpSpinUpTicks() {
        return 60;
    }

    @Override
    public int warpWindDownTicks() {
        return 60;
    }

    @Override
    public int warpStep(int warpTicks, long remaining) {
        if (remaining <= 0) return 0;
        // The ramp grows from 10 at tick 0 to 120 at tick 100. The ease part shrinks the step near
        // the target, and the final min keeps the step from passing the remaining amount. At
        // warpTicks 50 with 200 remaining, the step is min(65, 25) = 25.
        long ramp = Math.min(120L, 10L + 110L * Math.max(0, warpTicks) / 100L);
        long ease = Math.max(10L, remaining / 8L);
        return (int) Math.min(remaining, Math.min(ramp, ease));
    }

    @Override
    public long warpCostPerClockTick() {
        return 150L;
    }

    @Override
    public long celestialCapacity() {
        return 6_000_000L;
    }

    @Override
    public long celestialReceive() {
        return 100_000L;
    }
}
