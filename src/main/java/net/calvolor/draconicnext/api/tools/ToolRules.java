package net.calvolor.draconicnext.api.tools;

import java.util.Set;

public interface ToolRules {
    Set<ToolUpgrade> validUpgrades(ToolType type);

    int maxUpgradeLevel(int tier);

    int upgradeBudget(int tier);

    int upgradePoints(int tier);

    UpgradeCheck checkUpgrade(boolean supported, int level, int maxLevel, int budget, int points, int requested);

    long capacity(long base, int tier);

    float miningSpeed(double base, int tier, int digSpeedLevel, boolean draconium);

    int maxDigRadius(int tier, int digAoeLevel);

    int maxDigDepth(int tier, int digAoeLevel);

    int[] miningArea(int tier, int digAoeLevel, int digSpeedLevel);

    int[] affordableArea(long energy, int radius, int depth, long operationCost);

    boolean skipAreaBlock(float hardness, float maxSpeed);

    double attackDamage(double base, int tier, boolean draconium);

    double maxAttackRadius(ToolType type, int baseRadius, int attackAoeLevel);

    float sweepCharge();

    double sweepDamage(double charge, double baseDamage, double maxRadius);

    double cycleAttackRadius(double maxRadius, double sweep, boolean sweepAttack);

    int cycle(int currentTick, int interval, int tier);

    int enchantability(int tier);

    int treeHarvestLimit(int tier);

    int treeFellRate(int tier);

    int treeConnectionRadius();

    int reaperLevel(ToolType type, int baseLevel, int looting);

    int maxLungeLevel(int tier, boolean mounted);

    float lungeExhaustion(int level, int maxLevel);

    int lungeMinFood(int level, int maxLevel);

    double lungeImpulse(int level);

    double lungeLift(int level);

    double smashThreshold();

    double smashDamage(double speed);

    double launchSpeed(double lift);

    double meteorRadius(double lift);

    double meteorDamage(double speed, double mass, double radius);

    int meteorOrbs(double speed);

    double orbDamage(double meteorDamage);

    enum UpgradeCheck {
        OK,
        NOT_APPLICABLE,
        LEVEL_TOO_HIGH,
        ALREADY_APPLIED,
        PREVIOUS_REQUIRED,
        NO_CAPACITY
    }
}
