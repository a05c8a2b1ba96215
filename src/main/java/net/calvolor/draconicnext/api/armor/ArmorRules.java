package net.calvolor.draconicnext.api.armor;

/** Shield, movement and bow rules of the draconic armor and bows. */
public interface ArmorRules {
    float pieceShieldCapacity(float baseTotal, int piece, int level);

    float recoveryRate(double tierRate, int level);

    float rechargePoints(float maxPoints, float shield, float entropy, long energy, long costPerPoint);

    float entropyRecovery(float recoveryRate);

    /** Spreads the damage over the pieces' shields in proportion to what each holds. */
    ShieldHit absorb(float[] shields, float entropy, float damage, boolean piercing);

    int shieldHitCooldown();

    float deathPreventionPoints();

    long energyCapacity(long base, int level);

    float fireProtection(int tier, int piece);

    int maxSpeedPercent(int tier, int level);

    int maxJumpPercent(int tier, int level);

    int maxFlightPercent(int configured);

    double speedModifier(float percent);

    double jumpModifier(float percent);

    boolean negatesFall(float damage, float jumpPercent);

    float hillStepHeight();

    float flySpeed(float flightPercent, double tierMultiplier);

    /** @return the energy to take from each piece, or null when together they cannot pay */
    long[] emergencyDrain(long[] energies, long required);

    int bowDrawTicks(int tier, int drawSpeedLevel);

    double bowMaxDamage(BowStats stats, int tier, int damageLevel);

    int bowMaxSpeed(int tier, int speedLevel);

    float bowInaccuracy(int tier);

    float arrowVelocity(int speedPercent, int charge, int drawTicks);

    float arrowDamage(double velocity, float baseDamage, boolean energyArrow);

    long bowEnergyCost(float baseDamage, int speedPercent, float explosion, float shock, boolean energyArrow);

    double shockRadius(float power);

    float shockDamage(float power, double distance);

    float zoomFov(float currentFov, int zoomPercent);

    /** The shield points left on each piece, what they absorbed, what passed through, and the new entropy. */
    record ShieldHit(float[] points, float absorbed, float passed, float entropy) {
    }

    record BowStats(double baseDamage, double damagePerTier, double damagePerLevel) {
    }
}
