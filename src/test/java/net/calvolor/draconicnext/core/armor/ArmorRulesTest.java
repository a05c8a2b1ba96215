/*
 * Checks the pure armor and bow numbers served by ArmorRules, loaded through CoreFactories with no
 * game server. Each test feeds chosen inputs and compares exact or near results, including edge
 * cases: negative inputs, caps and tier ranges that throw IllegalArgumentException.
 */
package net.calvolor.draconicnext.core.armor;

import static org.junit.jupiter.api.Assertions.*;

import net.calvolor.draconicnext.api.CoreFactories;
import net.calvolor.draconicnext.api.CoreFactory;
import net.calvolor.draconicnext.api.armor.ArmorRules;
import net.calvolor.draconicnext.api.armor.ArmorRules.BowStats;
import net.calvolor.draconicnext.api.armor.ArmorRules.ShieldHit;
import org.junit.jupiter.api.Test;

class ArmorRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own rules object.
     */
    private final ArmorRules rules = CoreFactories.load().armorRules();

    @Test
    void shieldAbsorbsThroughCoreFactory() {
        CoreFactory core = CoreFactories.load();
        // Damage 20 is spread over the pieces by their share: {10, 30} each lose half and become
        // {5, 15}.
        ShieldHit hit = core.armorRules().absorb(new float[] {10, 30}, 0, 20, false);
        assertArrayEquals(new float[] {5, 15}, hit.points());
        assertEquals(20, hit.absorbed());
        assertEquals(0, hit.passed());
        assertEquals(.02F, hit.entropy(), 1e-7F);
    }

    @Test
    void absorbSpreadsPiercesAndOverflows() {
        // Total capacity is 40, so 60 damage absorbs 40, lets 20 through and empties both pieces.
        ShieldHit overflow = rules.absorb(new float[] {10, 30}, 0, 60, false);
        assertArrayEquals(new float[] {0, 0}, overflow.points());
        assertEquals(40, overflow.absorbed());
        assertEquals(20, overflow.passed());
        assertEquals(.04F, overflow.entropy(), 1e-7F);

        // With piercing set, 10 damage drains the same 20 points that 20 plain damage drained
        // above, and entropy rises more.
        ShieldHit piercing = rules.absorb(new float[] {10, 30}, 0, 10, true);
        assertArrayEquals(new float[] {5, 15}, piercing.points());
        assertEquals(.05F, piercing.entropy(), 1e-7F);

        // A negative piece counts as 0, so all 4 damage comes from the 10 and leaves 6.
        ShieldHit damaged = rules.absorb(new float[] {-5, 10}, 0, 4, false);
        assertArrayEquals(new float[] {0, 6}, damaged.points());
        assertEquals(4, damaged.absorbed());

        ShieldHit empty = rules.absorb(new float[] {0, 0}, 0, 5, false);
        assertEquals(0, empty.absorbed());
        assertEquals(5, empty.passed());

        // Entropy is capped at 1: .995 plus this hit does not go above it.
        assertEquals(1, rules.absorb(new float[] {10}, .995F, 1, false).entropy());
        // Negative damage or negative starting entropy throws.
        assertThrows(IllegalArgumentException.class, () -> rules.absorb(new float[] {10}, 0, -1, false));
        assertThrows(IllegalArgumentException.class, () -> rules.absorb(new float[] {10}, -.1F, 1, false));
    }

    @Test
    void pieceCapacityAndRecharge() {
        assertEquals(15, rules.pieceShieldCapacity(100, 0, 0), 1e-4F);
        assertEquals(120, rules.pieceShieldCapacity(100, 2, 2), 1e-4F);
        assertEquals(30, rules.pieceShieldCapacity(100, 1, -2), 1e-4F);
        // Tier 4 is out of range and throws, as does a negative base.
        assertThrows(IllegalArgumentException.class, () -> rules.pieceShieldCapacity(100, 4, 0));
        assertThrows(IllegalArgumentException.class, () -> rules.pieceShieldCapacity(-1, 0, 0));
        assertEquals(8_000, rules.energyCapacity(1_000, 2));

        assertEquals(10, rules.recoveryRate(2.5, 3));
        // Negative inputs give no recovery rather than a negative rate.
        assertEquals(0, rules.recoveryRate(-2.5, 3));
        assertEquals(.001F, rules.entropyRecovery(10), 1e-9F);
        assertEquals(0, rules.entropyRecovery(-10));

        assertEquals(2, rules.rechargePoints(120, 0, 0, 1_000_000, 0));
        // Recharge stops at capacity: 119.5 of 120 leaves room for only .5.
        assertEquals(.5F, rules.rechargePoints(120, 119.5F, 0, 1_000_000, 0));
        assertEquals(1, rules.rechargePoints(120, 0, .5F, 1_000_000, 10));
        // Energy limits the points: with 100 as the last argument, 199 allows 1 point and 99
        // allows none.
        assertEquals(1, rules.rechargePoints(120, 0, 0, 199, 100));
        assertEquals(0, rules.rechargePoints(120, 0, 0, 99, 100));
        assertEquals(2, rules.rechargePoints(120, 0, -1, 1_000_000, 10));
        // A shield already above capacity recharges nothing.
        assertEquals(0, rules.rechargePoints(120, 130, 0, 1_000_000, 10));
    }

    @Test
    void emergencyDrainIsProportionalAndExact() {
        // The drain is proportional to what each holds: 100 from {100, 300} takes 25 and 75.
        assertArrayEquals(new long[] {25, 75}, rules.emergencyDrain(new long[] {100, 300}, 100));
        // Rounding leftovers go to the earliest entries, so 2 from three equal stores gives {1, 1,
        // 0}.
        assertArrayEquals(new long[] {1, 1, 0}, rules.emergencyDrain(new long[] {1, 1, 1}, 2));
        assertArrayEquals(new long[] {0, 50}, rules.emergencyDrain(new long[] {-50, 100}, 50));
        // Shares are computed without overflow. MAX_VALUE split between two equal stores puts the
        // odd unit on the first.
        assertArrayEquals(new long[] {Long.MAX_VALUE / 2 + 1, Long.MAX_VALUE / 2},
                rules.emergencyDrain(new long[] {Long.MAX_VALUE, Long.MAX_VALUE}, Long.MAX_VALUE));
        // Null when the stores hold less than asked for (30 < 31) or hold nothing.
        assertNull(rules.emergencyDrain(new long[] {10, 20}, 31));
        assertNull(rules.emergencyDrain(new long[] {0, 0}, 0));
        assertThrows(IllegalArgumentException.class, () -> rules.emergencyDrain(new long[] {10}, -1));
    }

    @Test
    void movementLimitsByTierAndLevel() {
        assertEquals(100, rules.maxSpeedPercent(0, 0));
        assertEquals(200, rules.maxSpeedPercent(0, 1));
        assertEquals(500, rules.maxSpeedPercent(0, 3));
        assertEquals(200, rules.maxSpeedPercent(1, 0));
        assertEquals(300, rules.maxSpeedPercent(1, 1));
        assertEquals(800, rules.maxSpeedPercent(1, 3));
        assertEquals(500, rules.maxJumpPercent(1, 2));
        // Tier 2 is out of range here and throws.
        assertThrows(IllegalArgumentException.class, () -> rules.maxJumpPercent(2, 0));

        // The test expects -1 to give 600, 0 to give 0, and a request of 2000 to be capped at
        // 1200.
        assertEquals(600, rules.maxFlightPercent(-1));
        assertEquals(0, rules.maxFlightPercent(0));
        assertEquals(300, rules.maxFlightPercent(300));
        assertEquals(1_200, rules.maxFlightPercent(2_000));

        assertEquals(1.5, rules.speedModifier(150), 1e-12);
        assertEquals(0, rules.speedModifier(-50));
        assertEquals(.321_428_571, rules.jumpModifier(100), 1e-9);
        assertEquals(.15F, rules.flySpeed(100, 2), 1e-7F);
        assertEquals(.05F, rules.flySpeed(-100, 2), 1e-7F);

        // The fall is negated below 5 at level 100 and never at level 0.
        assertTrue(rules.negatesFall(4.9F, 100));
        assertFalse(rules.negatesFall(5, 100));
        assertFalse(rules.negatesFall(.1F, 0));

        assertEquals(1, rules.fireProtection(1, 0));
        assertEquals(.4F, rules.fireProtection(0, 2));
        assertThrows(IllegalArgumentException.class, () -> rules.fireProtection(0, 4));
        assertThrows(IllegalArgumentException.class, () -> rules.fireProtection(2, 0));
    }

    @Test
    void bowDrawAndLimits() {
        assertEquals(14, rules.bowDrawTicks(0, 0));
        assertEquals(10, rules.bowDrawTicks(1, 0));
        assertEquals(11, rules.bowDrawTicks(0, 1));
        assertEquals(4, rules.bowDrawTicks(0, 2));
        // Draw time never drops below 1 tick, and a negative level acts as level 0.
        assertEquals(1, rules.bowDrawTicks(0, 3));
        assertEquals(1, rules.bowDrawTicks(1, 9));
        assertEquals(14, rules.bowDrawTicks(0, -1));
        assertThrows(IllegalArgumentException.class, () -> rules.bowDrawTicks(2, 0));

        BowStats stats = new BowStats(10, 5, 2);
        assertEquals(21, rules.bowMaxDamage(stats, 1, 3), 1e-12);
        assertEquals(10, rules.bowMaxDamage(stats, 0, -1), 1e-12);
        assertEquals(100, rules.bowMaxSpeed(0, 0));
        assertEquals(400, rules.bowMaxSpeed(1, 2));
        assertEquals(.1F, rules.bowInaccuracy(1));
        assertThrows(IllegalArgumentException.class, () -> rules.bowInaccuracy(2));
    }

    @Test
    void arrowVelocityAndDamage() {
        assertEquals(3, rules.arrowVelocity(0, 20, 20), 1e-6F);
        assertEquals(3, rules.arrowVelocity(100, 10, 20), 1e-6F);
        assertEquals(3, rules.arrowVelocity(0, 40, 20), 1e-6F);
        // A 1-tick draw gives no velocity, while 2 ticks already gives .3.
        assertEquals(0, rules.arrowVelocity(0, 1, 20));
        assertEquals(.3F, rules.arrowVelocity(0, 2, 20), 1e-6F);
        assertEquals(6, rules.arrowVelocity(100, 5, 0), 1e-6F);

        assertEquals(15, rules.arrowDamage(3, 5, false));
        // Velocities just above or below 3 both give 15 with 5; the last flag adds 1.
        assertEquals(15, rules.arrowDamage(3.000_01, 5, false));
        assertEquals(15, rules.arrowDamage(2.9, 5, false));
        assertEquals(16, rules.arrowDamage(3, 5, true));
        assertEquals(0, rules.arrowDamage(-3, 5, false));
    }

    @Test
    void bowEnergyCostShockAndZoom() {
        assertEquals(12_960, rules.bowEnergyCost(5, 100, 0, 0, false));
        assertEquals(272_160, rules.bowEnergyCost(5, 100, 1, 0, false));
        assertEquals(77_760, rules.bowEnergyCost(5, 100, 0, .5F, false));
        assertEquals(388_800, rules.bowEnergyCost(5, 100, 0, 0, true));
        // Negative inputs still cost 640 rather than going below that.
        assertEquals(640, rules.bowEnergyCost(-5, -100, -1, -1, false));
        // Extreme inputs saturate at Long.MAX_VALUE instead of overflowing.
        assertEquals(Long.MAX_VALUE, rules.bowEnergyCost(Float.MAX_VALUE, Integer.MAX_VALUE, 10, 10, true));

        assertEquals(10.5, rules.shockRadius(2), 1e-12);
        // Shock damage is 80 at the centre, 40 at half the 10.5 radius and 0 at its rim; a
        // negative level gives 0.
        assertEquals(80, rules.shockDamage(2, 0), 1e-5F);
        assertEquals(40, rules.shockDamage(2, 5.25), 1e-5F);
        assertEquals(0, rules.shockDamage(2, 10.5));
        assertEquals(0, rules.shockDamage(-1, 0));

        assertEquals(1 - 10 / 605F, rules.zoomFov(1, 0), 1e-6F);
        assertEquals(1.5F - 110 / 605F, rules.zoomFov(2, 100), 1e-6F);
        // The result is floored at .1.
        assertEquals(.1F, rules.zoomFov(.2F, 600));
    }
}
