/*
 * Computes armor and bow numbers as pure functions of their arguments: shield capacity and
 * recharge, how a hit is split over shield pieces, movement boosts, emergency energy draws, and
 * bow draw time, damage and energy cost. All fields are static constants, so one instance can
 * serve every caller. Most numeric inputs are floored at zero with Math.max instead of rejected,
 * while bad piece indices, armor tiers and some negative amounts throw IllegalArgumentException.
 * Tiers pass through checkTier, which accepts only 0 and 1, and piece indices 0 to 3 select a
 * fraction from SHARE.
 */
package net.calvolor.draconicnext.core.armor;

import java.math.BigInteger;

import net.calvolor.draconicnext.api.armor.ArmorRules;
import net.calvolor.draconicnext.core.tools.ToolEngine;

/** Shared damage, shield, and enhancement equations. */
public final class ArmorEngine implements ArmorRules {
    /**
     * Per-piece fractions indexed 0 to 3 that sum to 1.0, used both to split shield capacity and
     * as tier-0 fire protection.
     */
    private static final float[] SHARE = {0.15F, 0.3F, 0.4F, 0.15F};
    /**
     * RECHARGE_TICKS caps one recharge at maxPoints / 60, so an empty shield needs at least 60
     * calls to refill.
     */
    private static final float INACCURACY = 0.1F, RECHARGE_TICKS = 60;
    /**
     * A negative configured flight limit falls back to 600, and any result is clamped to 0..1200.
     */
    private static final int DEFAULT_FLIGHT_LIMIT = 600, MAX_FLIGHT_LIMIT = 1_200;
    private static final double JUMP_PER_PERCENT = 0.0032142857142857147;

    @Override public float pieceShieldCapacity(float baseTotal, int piece, int level) {
        if (piece < 0 || piece > 3 || baseTotal < 0) throw new IllegalArgumentException("Invalid shield piece");
        // Example: baseTotal 100, piece 2, level 1 gives 100 * 0.4 * 2 = 80; a negative level
        // counts as 0, giving the plain share.
        return baseTotal * SHARE[piece] * (Math.max(0, level) + 1);
    }

    @Override public float recoveryRate(double tierRate, int level) {
        // Example: tierRate 2 at level 3 gives 2 * 4 = 8; negative inputs are treated as 0.
        return (float) (Math.max(0, tierRate) * (1 + Math.max(0, level)));
    }

    @Override public float rechargePoints(float maxPoints, float shield, float entropy,
            long energy, long costPerPoint) {
        // Example: maxPoints 120, shield 100, entropy 0.5 gives min(20, 2) * 0.5 = 1 point; a full
        // shield gives 0, and a costPerPoint of 0 or less removes the energy cap.
        float points = Math.min(maxPoints - shield, maxPoints / RECHARGE_TICKS)
                * (1 - Math.clamp(entropy, 0, 1));
        // Integer division: only whole points that the stored energy can pay for
        if (costPerPoint > 0) points = Math.min(points, Math.max(0, energy) / costPerPoint);
        return Math.max(0, points);
    }

    @Override public float entropyRecovery(float recoveryRate) {
        return Math.max(0, recoveryRate) / 10_000F;
    }

    @Override public ShieldHit absorb(float[] shields, float entropy, float damage, boolean piercing) {
        if (damage < 0 || entropy < 0) throw new IllegalArgumentException("Invalid shield hit");
        entropy = Math.min(entropy, 1);
        if (piercing) {
            damage *= 2;
            entropy = Math.min(1, entropy + 0.03F);
        }
        // Entropy rises by (1 + damage / 20) / 100 after any piercing doubling, so 20 damage adds
        // 0.02; the result never exceeds 1.
        entropy = Math.min(1, entropy + (1 + damage / 20) / 100F);

        float total = 0;
        for (float shield : shields) total += Math.max(0, shield);
        float absorbed = 0;
        float[] after = new float[shields.length];
        for (int i = 0; i < shields.length; i++) {
            float shield = Math.max(0, shields[i]);
            // Damage is split in proportion to each piece's share of the total, capped at that
            // piece's points. Shields {10, 30} with 80 damage lose 10 and 30, absorbing 40 and
            // passing 40 through; with no positive shield, all damage passes.
            float taken = total <= 0 ? 0 : Math.min(shield, damage * shield / total);
            after[i] = shield - taken;
            absorbed += taken;
        }
        return new ShieldHit(after, absorbed, Math.max(0, damage - absorbed), entropy);
    }

    @Override public int shieldHitCooldown() { return 4; }
    @Override public float deathPreventionPoints() { return 500; }
    @Override public long energyCapacity(long base, int level) {
        // Armor reuses the tool capacity formula, so both stay in step.
        return ToolEngine.gearCapacity(base, level);
    }

    @Override public float fireProtection(int tier, int piece) {
        if (piece < 0 || piece > 3) throw new IllegalArgumentException("Invalid armor piece");
        // Tier 1 protects fully on every piece; at tier 0 a full set's SHARE values add up to 1.
        return checkTier(tier) >= 1 ? 1 : SHARE[piece];
    }

    @Override public int maxSpeedPercent(int tier, int level) {
        return maxBoost(tier, level);
    }

    @Override public int maxJumpPercent(int tier, int level) {
        return maxBoost(tier, level);
    }

    private static int maxBoost(int tier, int level) {
        int l = Math.max(0, level);
        // Example: tier 0, level 2 gives 100 + 200 + 50 = 350; tier 1, level 3 gives 200 + 300 +
        // 200 + 100 = 800; level 0 gives 100 or 200.
        return checkTier(tier) == 0 ? 100 + 100 * l + 50 * Math.max(l - 1, 0)
                : 200 + 100 * l + 100 * Math.max(l - 1, 0) + 100 * Math.max(l - 2, 0);
    }

    @Override public int maxFlightPercent(int configured) {
        // Example: -1 becomes 600 and 5000 becomes 1200.
        return Math.clamp(configured >= 0 ? configured : DEFAULT_FLIGHT_LIMIT,
                0, MAX_FLIGHT_LIMIT);
    }

    @Override public double speedModifier(float percent) {
        return Math.max(0, percent) / 100D;
    }

    @Override public double jumpModifier(float percent) {
        // Example: 100 percent gives about 0.321.
        return Math.max(0, percent) * JUMP_PER_PERCENT;
    }

    @Override public boolean negatesFall(float damage, float jumpPercent) {
        // The damage threshold is 5 per 100 percent of jump boost, so 200 percent cancels falls
        // under 10 damage; with no boost, a fall is never cancelled.
        return jumpPercent > 0 && damage < 5 * jumpPercent / 100F;
    }

    @Override public float hillStepHeight() { return 1.0625F; }

    @Override public float flySpeed(float flightPercent, double tierMultiplier) {
        // Example: 100 percent flight at multiplier 1 gives 0.05 + 0.05 = 0.1.
        return (float) (0.05 + 0.05
                * Math.max(0, flightPercent) / 100 * Math.max(0, tierMultiplier));
    }

    @Override public long[] emergencyDrain(long[] energies, long required) {
        if (required < 0) throw new IllegalArgumentException("Negative requirement");
        BigInteger total = BigInteger.ZERO;
        for (long energy : energies) total = total.add(BigInteger.valueOf(Math.max(0, energy)));
        // BigInteger keeps the sum and the later products from overflowing long. Null means the
        // pieces cannot cover the requirement; a total of zero also returns null even when
        // required is 0.
        if (total.signum() == 0 || total.compareTo(BigInteger.valueOf(required)) < 0) return null;
        long[] planned = new long[energies.length];
        long remaining = required;
        for (int i = 0; i < energies.length; i++) {
            // Each floored proportional share fits in a long because it is at most the piece's own
            // energy.
            long share = BigInteger.valueOf(Math.max(0, energies[i]))
                    .multiply(BigInteger.valueOf(required)).divide(total).longValue();
            planned[i] = Math.min(share, Math.max(0, energies[i]));
            remaining -= planned[i];
        }
        // Spread the rounding remainder over pieces that still have energy
        for (int i = 0; i < energies.length && remaining > 0; i++) {
            // Example: energies {1, 1, 1}, required 2 floor to {0, 0, 0}; this loop then gives {1,
            // 1, 0}, so the plan sums to exactly required.
            long extra = Math.min(remaining, Math.max(0, energies[i]) - planned[i]);
            planned[i] += extra;
            remaining -= extra;
        }
        return planned;
    }

    @Override public int bowDrawTicks(int tier, int drawSpeedLevel) {
        int base = checkTier(tier) == 0 ? 14 : 10;
        int level = Math.clamp(drawSpeedLevel, 0, 4);
        // Example: tier 0, level 2 gives 14 / 3, truncated to 4; tier 1, level 4 gives 10 / 17,
        // which truncates to 0 and is raised to the 1-tick minimum.
        return Math.max(1, (int) (base / (1 + level * level * level * 0.25)));
    }

    @Override public double bowMaxDamage(BowStats stats, int tier, int damageLevel) {
        return stats.baseDamage() + stats.damagePerTier() * checkTier(tier)
                + stats.damagePerLevel() * Math.max(0, damageLevel);
    }

    @Override public int bowMaxSpeed(int tier, int speedLevel) {
        // Example: tier 1, speed level 2 gives 100 * 4 = 400.
        return 100 * (1 + checkTier(tier) + Math.max(0, speedLevel));
    }

    @Override public float bowInaccuracy(int tier) {
        // Called only to reject invalid tiers; both valid tiers share the same inaccuracy.
        checkTier(tier);
        return INACCURACY;
    }

    @Override public float arrowVelocity(int speedPercent, int charge, int drawTicks) {
        // Draw progress is charge over drawTicks, capped at 1; below a tenth of a full draw, the
        // arrow gets no velocity.
        float progress = Math.min((float) Math.max(0, charge) / Math.max(1, drawTicks), 1);
        if (progress < 0.1F) return 0;
        return (float) (3 * (1 + Math.max(0, speedPercent) / 100D) * progress);
    }

    @Override public float arrowDamage(double velocity, float baseDamage, boolean energyArrow) {
        // Subtracting 1.0E-4 stops a product barely above a whole number from rounding up;
        // velocity 3 and base 2 give 6. Energy arrows then take 10 percent more, truncated, so 6
        // stays 6.
        int rounded = (int) Math.ceil(Math.max(0, velocity) * Math.max(0, baseDamage) - 1.0E-4);
        return energyArrow ? (int) (rounded * 1.1F) : rounded;
    }

    @Override public long bowEnergyCost(float baseDamage, int speedPercent, float explosion,
            float shock, boolean energyArrow) {
        double speed = 2 + Math.max(0, speedPercent) / 100D;
        // Example: base damage 0 at 0 percent speed gives 80 * 1 * 2^3 = 640; energy arrows
        // multiply the result by 30.
        double cost = 80 * (1 + Math.max(0, baseDamage)) * speed * speed * speed;
        cost *= 1 + 20 * Math.max(0, explosion);
        cost *= 1 + 10 * Math.max(0, shock);
        if (energyArrow) cost *= 30;
        return cost >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) cost;
    }

    @Override public double shockRadius(float power) {
        // Example: power 0 gives 7.5 and power 1 gives 9.
        return 1.5 * (5 + Math.max(0, power));
    }

    @Override public float shockDamage(float power, double distance) {
        double radius = shockRadius(power);
        if (power <= 0 || distance / radius >= 1) return 0;
        // Falloff is linear to zero at the radius: power 1 at distance 4.5 (radius 9) deals 40 *
        // 0.5 = 20.
        return (float) (40 * power * (1 - distance / radius));
    }

    @Override public float zoomFov(float currentFov, int zoomPercent) {
        float base = Math.min(currentFov, 1.5F);
        // Example: 50 percent zoom subtracts 60 / 605, about 0.099, from an FOV of at most 1.5;
        // the result never drops below 0.1.
        float reduced = base - (10 + Math.max(0, zoomPercent)) / 605F;
        return Math.max(0.1F, reduced);
    }

    /**
     * Returns the tier so callers can validate and use it in one expression; anything other than 0
     * or 1 throws.
     */
    private static int checkTier(int tier) {
        if (tier < 0 || tier > 1) throw new IllegalArgumentException("Invalid armor tier");
        return tier;
    }
}
