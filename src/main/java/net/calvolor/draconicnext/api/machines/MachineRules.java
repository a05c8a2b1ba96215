/*
 * Declares the numeric tuning shared by the machines: smelter heat, speed and yield, chest and
 * infuser energy, disenchanting costs, spawner tiers and delays, soul drop odds, detector
 * settings, and celestial weather and time warping. Randomness arrives as IntUnaryOperator or
 * DoubleSupplier arguments, so each caller chooses the source.
 */
package net.calvolor.draconicnext.api.machines;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.IntUnaryOperator;

/** Tuning rules shared by the machines. */
public interface MachineRules {

    int MAX_SMELTER_HEAT = 1000;

    SmelterProfile smelterProfile(int tier);
    int smelterHeat(int heat, boolean working, int heatGain);
    double smelterSpeed(int heat);
    int oreYield(int coreTier, int baseCount, IntUnaryOperator random);
    int smelterFeedInterval();

    long chestCapacity();
    long chestReceive();

    long infuserCapacity();
    long infuserReceive();
    int infuserMaxSpin();
    long infuserRate(int spin);
    int infuserSpin(int spin, boolean charged);

    int disenchantCost(int level, int anvilCost, double multiplier);
    int strippedRepairCost(int repairCost, int remainingEnchantments);

    SpawnerTier spawnerTier(int tier);
    int spawnDelay(int tier, List<Integer> intervals, IntUnaryOperator random);
    int spawnAttempts(int tier);
    int spawnerRetryDelay();
    int spawnedMobAnchorTicks();

    double soulChance(boolean passive, int reaperLevel, int soulDropChance, int passiveSoulDropChance);
    /**
     * Takes the same inputs as soulChance plus a DoubleSupplier, so the random draw comes from the
     * caller.
     */
    boolean dropSoul(boolean passive, int reaperLevel, int soulDropChance, int passiveSoulDropChance, DoubleSupplier random);

    /**
     * Returns a DetectorConfig rather than changing one, because the record's fields are final.
     */
    DetectorConfig adjustDetector(DetectorConfig config, boolean advanced, DetectorAdjustment adjustment, boolean largeStep);
    DetectorConfig validateDetector(DetectorConfig config, boolean advanced);
    long detectorScanCost(int range, double powerModifier);
    int detectorSignal(int detected, int threshold, int fullAt);
    int detectorPulseTicks();
    int detectorRetryTicks();
    long detectorCapacity();
    long detectorReceive();

    enum CelestialAction {
        STOP_RAIN, START_RAIN, START_STORM,
        SUN_RISE, MID_DAY, SUN_SET,
        MOON_RISE, MIDNIGHT, MOON_SET,
        SKIP_24;
        /**
         * Returns true only for STOP_RAIN, START_RAIN and START_STORM because it compares
         * ordinals. Inserting a constant before START_STORM would change which actions count as
         * weather.
         */
        public boolean weather() { return ordinal() <= START_STORM.ordinal(); }
    }
    long weatherCost(CelestialAction action);
    int ritualTicks();
    int weatherDuration(CelestialAction action, IntUnaryOperator rng);
    long celestialTarget(CelestialAction action, long current);
    int warpSpinUpTicks();
    int warpWindDownTicks();
    int warpStep(int warpTicks, long remaining);
    long warpCostPerClockTick();
    long celestialCapacity();
    long celestialReceive();

    record SmelterProfile(int cycleTicks, long energyPerItem, long upkeepPerTick, int heatGain) {}
    record SpawnerTier(int batch, int interval, int playerRange, boolean ignoreSpawnRules, int localCap, int spawnRadius) {
        /**
         * A playerRange of zero or below means the tier needs no nearby player.
         */
        public boolean requiresPlayer() { return playerRange > 0; }
    }
    record DetectorConfig(int scanInterval, int range, int threshold, int fullAt, boolean pulseMode) {
        public static final DetectorConfig DEFAULT = new DetectorConfig(40, 8, 1, 4, false);
    }
    /**
     * Constants pair a down and an up step for each numeric DetectorConfig field;
     * TOGGLE_PULSE_MODE corresponds to pulseMode.
     */
    enum DetectorAdjustment {
        INTERVAL_DOWN, INTERVAL_UP,
        RANGE_DOWN, RANGE_UP,
        THRESHOLD_DOWN, THRESHOLD_UP,
        FULL_DOWN, FULL_UP,
        TOGGLE_PULSE_MODE
    }
}
