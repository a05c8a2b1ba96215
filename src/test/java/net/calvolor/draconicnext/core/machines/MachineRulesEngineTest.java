/*
 * Covers the machine rules from the loaded core: smelter profiles, heat and speed, ore yield,
 * infuser rate and spin, disenchant and repair costs, spawner tiers and delays, soul drop chance,
 * detector configuration, cost and signal, and celestial weather and time targets. Random choices
 * are passed in as callbacks, so tests fix the drawn value and check the bound requested.
 */
package net.calvolor.draconicnext.core.machines;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.api.machines.MachineRules.CelestialAction;
import net.calvolor.draconicnext.api.machines.MachineRules.DetectorAdjustment;
import net.calvolor.draconicnext.api.machines.MachineRules.DetectorConfig;
import net.calvolor.draconicnext.api.machines.MachineRules.SmelterProfile;
import net.calvolor.draconicnext.api.machines.MachineRules.SpawnerTier;
import org.junit.jupiter.api.Test;

class MachineRulesEngineTest {
    private final MachineRules rules = CoreFactories.load().machineRules();

    @Test
    void loadedRulesDriveTheChestSmelter() {
        CoreFactory core = CoreFactories.load();
        var rules = core.machineRules();
        assertEquals(new SmelterProfile(60, 1_800, 40, 10), rules.smelterProfile(1));
        assertEquals(4, rules.oreYield(1, 2, bound -> 0));
        assertEquals(1.0, rules.smelterSpeed(1_000));
    }

    @Test
    void smelterProfilesHeatAndSpeedClamp() {
        // Tiers outside the supported range clamp to the lowest and highest profiles.
        assertEquals(new SmelterProfile(120, 1_000, 10, 5), rules.smelterProfile(-1));
        assertEquals(new SmelterProfile(6, 6_000, 400, 50), rules.smelterProfile(9));

        // Heat rises by the third argument while the flag is true and drops by 10 otherwise,
        // clamped to 0–1 000.
        assertEquals(70, rules.smelterHeat(50, true, 20));
        assertEquals(1_000, rules.smelterHeat(990, true, 50));
        assertEquals(40, rules.smelterHeat(50, false, 20));
        assertEquals(0, rules.smelterHeat(5, false, 20));
        // An out-of-range input is clamped before the step: 5 000 → 1 000 → 990, and -30 → 0 → 5.
        assertEquals(990, rules.smelterHeat(5_000, false, 20));
        assertEquals(5, rules.smelterHeat(-30, true, 5));
        assertThrows(IllegalArgumentException.class, () -> rules.smelterHeat(0, true, -1));

        assertEquals(0.25, rules.smelterSpeed(-5));
        // Speed runs linearly from 0.25 at heat 0 to 1.0 at 1 000, so 0.25 + 0.75 × 500 / 1 000 =
        // 0.625, and is clamped outside that range.
        assertEquals(0.625, rules.smelterSpeed(500));
        assertEquals(1.0, rules.smelterSpeed(4_000));
    }

    @Test
    void oreYieldGrowsWithCoreTier() {
        // Tiers at or below 0 return the count unchanged without drawing a random number.
        assertEquals(3, rules.oreYield(-1, 3, bound -> fail()));
        assertEquals(3, rules.oreYield(0, 3, bound -> fail()));
        // At tier 2 the draw has bound 2; 0 gives triple (9) and 1 gives double (6), while tier 3
        // and above triple with no draw.
        assertEquals(9, rules.oreYield(2, 3, bound -> {
            assertEquals(2, bound);
            return 0;
        }));
        assertEquals(6, rules.oreYield(2, 3, bound -> 1));
        assertEquals(9, rules.oreYield(3, 3, bound -> fail()));
        assertEquals(9, rules.oreYield(7, 3, bound -> fail()));
        assertThrows(IllegalArgumentException.class, () -> rules.oreYield(1, -1, bound -> 0));
    }

    @Test
    void infuserRateFollowsSpinWhichRisesSlowlyAndFallsFast() {
        assertEquals(100_000, rules.infuserRate(0));
        // Rate is 100 000 plus 22 500 per spin step, with spin clamped to 0–40: 20 gives 550 000.
        assertEquals(550_000, rules.infuserRate(20));
        assertEquals(1_000_000, rules.infuserRate(40));
        assertEquals(1_000_000, rules.infuserRate(80));
        assertEquals(100_000, rules.infuserRate(-3));

        // Spin climbs by 1 while active, capped at 40, and falls by 4 otherwise, down to 0.
        assertEquals(1, rules.infuserSpin(0, true));
        assertEquals(40, rules.infuserSpin(40, true));
        assertEquals(36, rules.infuserSpin(40, false));
        assertEquals(0, rules.infuserSpin(2, false));
        assertEquals(40, rules.infuserSpin(90, true));
    }

    @Test
    void disenchantCostAndRepairCost() {
        assertEquals(3, rules.disenchantCost(1, 0, 1.0));
        assertEquals(4, rules.disenchantCost(1, 1, 1.0));
        assertEquals(17, rules.disenchantCost(3, 4, 1.5));
        assertEquals(0, rules.disenchantCost(5, 8, 0.0));
        // A huge multiplier saturates at Integer.MAX_VALUE instead of overflowing.
        assertEquals(Integer.MAX_VALUE, rules.disenchantCost(1, 0, 1e12));
        assertThrows(IllegalArgumentException.class, () -> rules.disenchantCost(0, 0, 1.0));
        assertThrows(IllegalArgumentException.class, () -> rules.disenchantCost(1, -1, 1.0));
        assertThrows(IllegalArgumentException.class, () -> rules.disenchantCost(1, 0, -0.5));
        assertThrows(IllegalArgumentException.class, () -> rules.disenchantCost(1, 0, Double.NaN));

        assertEquals(0, rules.strippedRepairCost(5, 0));
        // In these cases the repair cost is 0 when the second argument is 0 and equals the first
        // argument otherwise.
        assertEquals(5, rules.strippedRepairCost(5, 2));
        assertThrows(IllegalArgumentException.class, () -> rules.strippedRepairCost(-1, 1));
        assertThrows(IllegalArgumentException.class, () -> rules.strippedRepairCost(1, -1));
    }

    @Test
    void spawnerTiersDelayAndAttempts() {
        // Tiers clamp like the smelter profiles; the top tier does not require a player.
        assertEquals(new SpawnerTier(2, 300, 16, false, 6, 3), rules.spawnerTier(-2));
        var top = rules.spawnerTier(8);
        assertEquals(new SpawnerTier(6, 60, 0, true, 20, 5), top);
        assertFalse(top.requiresPlayer());
        assertEquals(6, rules.spawnAttempts(0));
        assertEquals(18, rules.spawnAttempts(8));

        // Tier 0 with an empty list draws with bound 41 and adds three ticks per step: 240 at 0,
        // 240 + 3 × 40 = 360 at 40.
        assertEquals(240, rules.spawnDelay(0, List.of(), bound -> {
            assertEquals(41, bound);
            return 0;
        }));
        assertEquals(360, rules.spawnDelay(0, List.of(), bound -> 40));
        assertEquals(72, rules.spawnDelay(5, List.of(), bound -> 40));
        // With a list the tier's entry drives the result: 400 for tier 3 with entry 400, and 1
        // when the entry is 0.
        assertEquals(400, rules.spawnDelay(3, List.of(100, 200, 300, 400), bound -> 20));
        assertEquals(230, rules.spawnDelay(1, List.of(100, 200, 300), bound -> 35));
        assertEquals(1, rules.spawnDelay(2, List.of(100, 200, 0, 400), bound -> 0));
    }

    @Test
    void soulChanceCompoundsWithReaperLevel() {
        // The base chance is 1 over the third argument, halved when the flag is true.
        assertEquals(0.1, rules.soulChance(false, 1, 10, 20), 1e-12);
        assertEquals(0.05, rules.soulChance(true, 1, 10, 20), 1e-12);
        // Levels compound: with chance 1/2 at level 2, 1 - (1/2)² = 0.75.
        assertEquals(0.75, rules.soulChance(false, 2, 2, 20), 1e-12);
        assertEquals(0.0, rules.soulChance(false, 0, 2, 20));
        assertThrows(IllegalArgumentException.class, () -> rules.soulChance(true, 1, 10, 0));

        // A soul drops when the draw is below the chance, so at chance 0.5, 0.49 drops and 0.5
        // does not; level 0 never draws.
        assertTrue(rules.dropSoul(false, 1, 2, 20, () -> 0.49));
        assertFalse(rules.dropSoul(false, 1, 2, 20, () -> 0.5));
        assertFalse(rules.dropSoul(false, 0, 1, 1, () -> fail()));
    }

    @Test
    void detectorValidationClampsToTierLimits() {
        var wild = new DetectorConfig(1, 100, 90, 80, true);
        // A basic detector clamps interval up to 20 and range down to 12, an advanced one to 4 and
        // 48; the last two numeric fields cap at 64.
        assertEquals(new DetectorConfig(20, 12, 64, 64, true), rules.validateDetector(wild, false));
        assertEquals(new DetectorConfig(4, 48, 64, 64, true), rules.validateDetector(wild, true));
        // The interval caps at 1 200 and range rises to at least 2; with the fourth field clamped
        // to 0, the third ends at 0 as well.
        assertEquals(new DetectorConfig(1_200, 2, 0, 0, false),
                rules.validateDetector(new DetectorConfig(5_000, 0, 3, -4, false), true));
        assertEquals(DetectorConfig.DEFAULT, rules.validateDetector(DetectorConfig.DEFAULT, false));
    }

    @Test
    void detectorAdjustStepsAndStaysValid() {
        var start = DetectorConfig.DEFAULT;
        // From DEFAULT (40, 8, 1, 4, false) the last argument chooses a bigger step: interval 40
        // goes down to 35 with false, up to 140 with true, and down with true only as far as the
        // basic minimum 20.
        assertEquals(new DetectorConfig(35, 8, 1, 4, false),
                rules.adjustDetector(start, false, DetectorAdjustment.INTERVAL_DOWN, false));
        assertEquals(new DetectorConfig(140, 8, 1, 4, false),
                rules.adjustDetector(start, false, DetectorAdjustment.INTERVAL_UP, true));
        assertEquals(new DetectorConfig(20, 8, 1, 4, false),
                rules.adjustDetector(start, false, DetectorAdjustment.INTERVAL_DOWN, true));
        // The advanced detector steps the interval by smaller amounts and may go down to its
        // minimum of 4.
        assertEquals(new DetectorConfig(42, 8, 1, 4, false),
                rules.adjustDetector(start, true, DetectorAdjustment.INTERVAL_UP, false));
        assertEquals(new DetectorConfig(4, 8, 1, 4, false),
                rules.adjustDetector(start, true, DetectorAdjustment.INTERVAL_DOWN, true));
        assertEquals(new DetectorConfig(40, 12, 1, 4, false),
                rules.adjustDetector(start, false, DetectorAdjustment.RANGE_UP, true));
        assertEquals(new DetectorConfig(40, 7, 1, 4, false),
                rules.adjustDetector(start, true, DetectorAdjustment.RANGE_DOWN, false));
        // Raising the third field with a big step stops at 4, the value of the fourth field.
        assertEquals(new DetectorConfig(40, 8, 4, 4, false),
                rules.adjustDetector(start, false, DetectorAdjustment.THRESHOLD_UP, true));
        assertEquals(new DetectorConfig(40, 8, 0, 4, false),
                rules.adjustDetector(start, false, DetectorAdjustment.THRESHOLD_DOWN, false));
        assertEquals(new DetectorConfig(40, 8, 1, 1, false),
                rules.adjustDetector(start, false, DetectorAdjustment.FULL_DOWN, true));
        assertEquals(new DetectorConfig(40, 8, 1, 12, false),
                rules.adjustDetector(start, false, DetectorAdjustment.FULL_UP, true));
        assertEquals(new DetectorConfig(40, 8, 1, 4, true),
                rules.adjustDetector(start, false, DetectorAdjustment.TOGGLE_PULSE_MODE, false));
        // A wild starting config is revalidated around the step: interval 1 → 20, full 100 → 64,
        // and range 100 → 12 and then down to 11.
        assertEquals(new DetectorConfig(20, 11, 10, 64, false),
                rules.adjustDetector(new DetectorConfig(1, 100, 10, 100, false), false,
                        DetectorAdjustment.RANGE_DOWN, false));
    }

    @Test
    void detectorScanCostAndSignal() {
        // Range 8 at full multiplier costs 360; a zero multiplier costs nothing.
        assertEquals(360, rules.detectorScanCost(8, 1.0));
        assertEquals(43, rules.detectorScanCost(3, 0.5));
        assertEquals(0, rules.detectorScanCost(48, 0.0));
        assertThrows(IllegalArgumentException.class, () -> rules.detectorScanCost(-1, 1.0));
        assertThrows(IllegalArgumentException.class, () -> rules.detectorScanCost(4, -1.0));
        assertThrows(IllegalArgumentException.class, () -> rules.detectorScanCost(4, Double.POSITIVE_INFINITY));

        // The signal is 0 below the threshold, 15 at or above the full count, and linear between:
        // 1 + 14 × (5 - 1) / (9 - 1) = 8.
        assertEquals(8, rules.detectorSignal(5, 1, 9));
        assertEquals(0, rules.detectorSignal(0, 1, 9));
        assertEquals(1, rules.detectorSignal(1, 1, 9));
        assertEquals(15, rules.detectorSignal(9, 1, 9));
        assertEquals(15, rules.detectorSignal(40, 1, 9));
        // When threshold and full count are equal, reaching them gives 15 and anything less gives
        // 0.
        assertEquals(15, rules.detectorSignal(3, 3, 3));
        assertEquals(0, rules.detectorSignal(2, 3, 3));
    }

    @Test
    void celestialWeatherCostsAndDurations() {
        assertEquals(300_000, rules.weatherCost(CelestialAction.STOP_RAIN));
        assertEquals(200_000, rules.weatherCost(CelestialAction.START_RAIN));
        assertEquals(500_000, rules.weatherCost(CelestialAction.START_STORM));
        assertEquals(0, rules.weatherCost(CelestialAction.MIDNIGHT));

        // Rain lasts 7 200 plus a draw with bound 7 201, so up to 14 400.
        assertEquals(7_200, rules.weatherDuration(CelestialAction.START_RAIN, bound -> {
            assertEquals(7_201, bound);
            return 0;
        }));
        // A storm's longest duration is 9 600, reached with the highest draw.
        assertEquals(9_600, rules.weatherDuration(CelestialAction.START_STORM, bound -> bound - 1));
        assertEquals(14_400, rules.weatherDuration(CelestialAction.STOP_RAIN, bound -> 0));
        // SUN_RISE, a time-of-day action, has no weather duration and throws.
        assertThrows(IllegalArgumentException.class,
                () -> rules.weatherDuration(CelestialAction.SUN_RISE, bound -> 0));
    }

    @Test
    void celestialTimeTargetsAlwaysMoveForward() {
        // Each target is the next matching time strictly after the current one, in 24 000-tick
        // days: sunrise is at 23 500, so from 23 500 the next is 47 500.
        assertEquals(23_500, rules.celestialTarget(CelestialAction.SUN_RISE, 1_000));
        assertEquals(47_500, rules.celestialTarget(CelestialAction.SUN_RISE, 23_500));
        assertEquals(54_000, rules.celestialTarget(CelestialAction.MID_DAY, 30_000));
        // From 25 000, which is 1 000 into the day, sunset at 12 500 lands at 36 500.
        assertEquals(36_500, rules.celestialTarget(CelestialAction.SUN_SET, 25_000));
        assertEquals(37_500, rules.celestialTarget(CelestialAction.MOON_RISE, 24_100));
        assertEquals(42_000, rules.celestialTarget(CelestialAction.MIDNIGHT, 24_000));
        assertEquals(22_800, rules.celestialTarget(CelestialAction.MOON_SET, 22_000));
        // Negative times work as well: -12 000 is 12 000 into its day, so sunset comes 500 later
        // at -11 500.
        assertEquals(-11_500, rules.celestialTarget(CelestialAction.SUN_SET, -12_000));
        assertEquals(31_000, rules.celestialTarget(CelestialAction.SKIP_24, 7_000));
        assertThrows(IllegalArgumentException.class, () -> rules.celestialTarget(CelestialAction.STOP_RAIN, 0));
    }

    @Test
    void warpStepRampsUpAndEasesIn() {
        assertEquals(0, rules.warpStep(50, 0));
        assertEquals(10, rules.warpStep(0, 1_000));
        // The step grows from the previous one (50 → 65) and stays between 10 and 120.
        assertEquals(65, rules.warpStep(50, 1_000));
        assertEquals(120, rules.warpStep(100, 10_000));
        assertEquals(120, rules.warpStep(500, 10_000));
        // Near the target the step eases: 400 left gives 50, 30 left gives the minimum 10, and 5
        // left gives exactly 5, so the step never overshoots.
        assertEquals(50, rules.warpStep(100, 400));
        assertEquals(10, rules.warpStep(100, 30));
        assertEquals(5, rules.warpStep(100, 5));
        assertEquals(10, rules.warpStep(-20, 1_000));
    }
}
