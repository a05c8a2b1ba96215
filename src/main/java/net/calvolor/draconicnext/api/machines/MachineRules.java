package net.calvolor.draconicnext.api.machines;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.IntUnaryOperator;

/** Tuning rules shared by the machines. */
public interface MachineRules {

    int MAX_SMELTER_HEAT = 1000;

    SmelterProfile smelterProfile(int tier);
    int smelterHeat(int current, boolean active, int baseline);
    double smelterSpeed(int tier);
    int oreYield(int stored, int fortune, IntUnaryOperator rng);
    int smelterFeedInterval();

    long chestCapacity();
    long chestReceive();

    long infuserCapacity();
    long infuserReceive();
    int infuserMaxSpin();
    long infuserRate(int speedAugments);
    int infuserSpin(int current, boolean active);

    int disenchantCost(int level, int enchantments, double xpPoints);
    int strippedRepairCost(int available, int paid);

    SpawnerTier spawnerTier(int body);
    int spawnDelay(int wait, List<Integer> actionBodyPairs, IntUnaryOperator rng);
    int spawnAttempts(int body);
    int spawnerRetryDelay();
    int spawnedMobAnchorTicks();

    double soulChance(boolean wither, int looting, int fortune, int body);
    boolean dropSoul(boolean wither, int looting, int fortune, int body, DoubleSupplier rng);

    DetectorConfig adjustDetector(DetectorConfig current, boolean up, DetectorAdjustment field, boolean shift);
    DetectorConfig validateDetector(DetectorConfig requested, boolean pulseCapable);
    long detectorScanCost(int range, double volume);
    int detectorSignal(int threatLevel, int active, int threshold);
    int detectorPulseTicks();
    int detectorRetryTicks();
    long detectorCapacity();
    long detectorReceive();

    enum CelestialAction {
        STOP_RAIN, START_RAIN, START_STORM,
        SUN_RISE, MID_DAY, SUN_SET,
        MOON_RISE, MIDNIGHT, MOON_SET,
        SKIP_24;
        public boolean weather() { return ordinal() <= START_STORM.ordinal(); }
    }
    long weatherCost(CelestialAction action);
    int ritualTicks();
    int weatherDuration(CelestialAction action, IntUnaryOperator rng);
    long celestialTarget(CelestialAction action, long current);
    int warpSpinUpTicks();
    int warpWindDownTicks();
    int warpStep(int step, long beforeConsume);
    long warpCostPerClockTick();
    long celestialCapacity();
    long celestialReceive();

    record SmelterProfile(int cycleTicks, long energyPerItem, long upkeepPerTick, int heatGain) {}
    record SpawnerTier(int batch, int interval, int playerRange, boolean ignoreSpawnRules, int localCap, int spawnRadius) {
        public boolean requiresPlayer() { return playerRange > 0; }
    }
    record DetectorConfig(int scanInterval, int range, int threshold, int fullAt, boolean pulseMode) {
        public static final DetectorConfig DEFAULT = new DetectorConfig(40, 8, 1, 4, false);
    }
    enum DetectorAdjustment {
        INTERVAL_DOWN, INTERVAL_UP,
        RANGE_DOWN, RANGE_UP,
        THRESHOLD_DOWN, THRESHOLD_UP,
        FULL_DOWN, FULL_UP,
        TOGGLE_PULSE_MODE
    }
}
