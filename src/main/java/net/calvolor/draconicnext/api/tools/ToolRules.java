/*
 * Declares the tool rule set as functions of plain numbers, flags and the ToolType and ToolUpgrade
 * enums, so callers pass in tier, level, energy, hardness or fall height and get back limits,
 * costs, damage, radii or areas. Upgrade placement is judged by checkUpgrade, which returns one
 * UpgradeCheck value rather than a flag, and cycling helpers step a setting between bounds.
 */
package net.calvolor.draconicnext.api.tools;

import java.util.Set;

public interface ToolRules {
    Set<ToolUpgrade> validUpgrades(ToolType type);

    int maxUpgradeLevel(int tier);

    int upgradeBudget(int tier);

    int upgradePoints(int level);

    /**
     * Every fact the check needs arrives as an argument, including whether the upgrade fits the
     * tool, the level cap, the current and target levels, the points already spent and the budget.
     */
    UpgradeCheck checkUpgrade(boolean valid, int maxLevel, int currentLevel, int targetLevel, int pointsUsed, int budget);

    long capacity(long baseCapacity, int level);

    float miningSpeed(double baseSpeed, int level, int speedPercent, boolean powered);

    int maxDigRadius(int tier, int digAoeLevel);

    int maxDigDepth(int tier, int digAoeLevel);

    int[] miningArea(int face, int radius, int depth);

    /**
     * operationCost here matches the ToolStats field of that name, which that record requires to
     * be at least 1.
     */
    int[] affordableArea(long energy, int radius, int depth, long operationCost);

    boolean skipAreaBlock(float targetHardness, float blockHardness);

    double attackDamage(double baseDamage, int level, boolean powered);

    double maxAttackRadius(ToolType type, int tier, int level);

    float sweepCharge();

    double sweepDamage(double damage, double distance, double radius);

    double cycleAttackRadius(double value, double max, boolean reverse);

    int cycle(int value, int min, int max);

    int enchantability(int tier);

    int treeHarvestLimit(int tier);

    int treeFellRate(int tier);

    int treeConnectionRadius();

    int reaperLevel(ToolType type, int tier, int level);

    int maxLungeLevel(int tier, boolean awakened);

    float lungeExhaustion(int tier, int level);

    int lungeMinFood(int tier, int level);

    double lungeImpulse(int level);

    double lungeLift(int level);

    double smashThreshold();

    double smashDamage(double fall);

    double launchSpeed(double height);

    double meteorRadius(double fall);

    double meteorDamage(double fall, double distance, double radius);

    int meteorOrbs(double fall);

    double orbDamage(double fall);

    /**
     * Result of checkUpgrade; OK names success and each other value names one reason to refuse.
     */
    enum UpgradeCheck {
        OK,
        NOT_APPLICABLE,
        LEVEL_TOO_HIGH,
        ALREADY_APPLIED,
        PREVIOUS_REQUIRED,
        NO_CAPACITY
    }
}
