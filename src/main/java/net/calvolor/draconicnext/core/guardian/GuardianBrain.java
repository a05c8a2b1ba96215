/*
 * Plans a boss's attacks and scales the damage its shield and health take, keeping the whole fight
 * in mutable fields. observe is called once per observation and counts down every timer
 * (cooldowns, charged lockout, exposure, shield-hit delay, vendetta) while fury and the damage
 * bucket decay and the fight size is tracked. plan turns a PlanningContext into a decision, and
 * attackStarted and attackFinished feed back cooldowns, lockout, exposure, failure count and the
 * next idle pause. absorb, regenerate and backlash compute new shield and health values from the
 * same fury, bucket, exposure and fight size. memory and restore persist only milestones, fury and
 * fight size.
 */
package net.calvolor.draconicnext.core.guardian;

import java.util.SplittableRandom;

import net.calvolor.draconicnext.api.guardian.AttackDecision;
import net.calvolor.draconicnext.api.guardian.GuardianController;
import net.calvolor.draconicnext.api.guardian.GuardianMemory;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.GuardianSettings;
import net.calvolor.draconicnext.api.guardian.PlanningContext;
import net.calvolor.draconicnext.api.guardian.ShieldHit;

/**
 * Phase-based reference planner. The caller supplies mechanical facts through
 * {@link PlanningContext}; this class converts them into one seven-phase loop, resource gates,
 * crystal milestones, and scaled shield/health outcomes.
 */
public final class GuardianBrain implements GuardianController {
    /** Share of the full shield that surviving crystals keep out of reach of damage. */
    static final float WARD_SHARE = 0.65f;
    /** A single hit takes at most 2.5% of the full shield. */
    static final float SHIELD_HIT_CAP = 0.025f;
    /** A single hit takes at most 5% of the health. */
    static final float HEALTH_HIT_CAP = 0.05f;
    /** Hits away from the weak spot are discounted. */
    static final float BODY_FACTOR = 0.4f;
    /** The leaky bucket that limits how much capped damage lands in a burst. */
    static final float BUCKET_SIZE = 4.0f;
    /**
     * Drained per observation, so a full bucket of 4 empties in 25 observations.
     */
    static final float BUCKET_DRAIN = 0.16f;
    /**
     * Observations after a shield hit before regeneration resumes.
     */
    static final int REGEN_DELAY = 80;
    /**
     * With every crystal alive, an empty shield refills over this many regenerate calls.
     */
    static final float REGEN_TICKS = 360.0f;
    /** Each backlash drains half the full shield divided by the crystal count. */
    static final float BACKLASH = 0.5f;
    /**
     * Observations of exposure after a successful charged attack; while exposed, shield damage is
     * multiplied by 1.25 and health damage by 1.5.
     */
    static final int EXPOSED_TICKS = 100;
    static final float EXPOSED_SHIELD = 1.25f;
    static final float EXPOSED_HEALTH = 1.5f;
    /** Base pause between attacks at no fury and at full fury. */
    static final float IDLE_CALM = 80.0f;
    static final float IDLE_FURIOUS = 30.0f;
    /** Charged attacks do not chain back to back. */
    static final int CHARGED_LOCKOUT = 300;
    /**
     * Fury gained by a hit that takes a full cap, scaled down for smaller hits; fury stays within
     * 0..1.
     */
    static final float FURY_PER_FULL_HIT = 0.03f;
    /**
     * Fury gained per destroyed crystal, so five destructions reach full fury from zero.
     */
    static final float FURY_PER_CRYSTAL = 0.20f;
    /** Full fury fades over 1500 observations. */
    static final float FURY_DRAIN = 0.00066666666f;
    /** Observations below the fight size before it shrinks by one. */
    static final int FIGHT_SIZE_HOLD = 1200;
    /**
     * Engaged counts above this are treated as this many.
     */
    static final int MAX_FIGHT_SIZE = 8;
    /** Delay before striking back after a marked crystal is destroyed. */
    static final int VENDETTA_DELAY = 20;
    /**
     * After this many consecutive failed attacks, regular picks are limited to charged attacks
     * until one succeeds.
     */
    static final int FAILURES_BEFORE_CHARGED = 3;
    /**
     * Milestone bits stored in milestones; each fires at most once.
     */
    static final int CRYSTALS_THIRD = 1;
    static final int CRYSTALS_TWO_THIRDS = 1 << 1;
    static final int CRYSTALS_ALL = 1 << 2;
    static final int SHIELD_BROKEN = 1 << 3;
    static final int HEALTH_HALF = 1 << 4;
    static final int HEALTH_FIFTH = 1 << 5;

    /**
     * Order matters: roll walks this array and falls back to the last positive weight, and weight
     * arrays are indexed by position here.
     */
    private static final GuardianPhase[] ATTACKS = {
            GuardianPhase.STRAFE, GuardianPhase.DIVE, GuardianPhase.BARRAGE,
            GuardianPhase.SIPHON_LASER, GuardianPhase.STORM,
            GuardianPhase.CONCLAVE, GuardianPhase.NOVA };

    private final GuardianSettings settings;
    private final SplittableRandom random;
    /**
     * Indexed by GuardianPhase ordinal, set by attackStarted and counted down in observe.
     */
    private final int[] cooldowns = new int[GuardianPhase.values().length];
    /**
     * Starts at one engaged player, where scale is 1.
     */
    private int fightSize = 1;
    private int sizeHold;
    private float fury;
    private int milestones;
    private int chargedLockout;
    /**
     * Counted down by plan calls, not by observe; the opening value delays the first regular pick
     * by 60 calls.
     */
    private int idle = 60;
    private float bucket;
    /**
     * Starts at REGEN_DELAY so the shield may regenerate before it is ever hit.
     */
    private int sinceShieldHit = REGEN_DELAY;
    private int exposedTicks;
    private int failures;
    /**
     * -1 means no strike pending; a marked crystal sets it to VENDETTA_DELAY, observe counts it to
     * 0, and plan consumes it.
     */
    private int vendetta = -1;
    private GuardianPhase lastCharged;

    public GuardianBrain(GuardianSettings settings, long seed) {
        this.settings = settings;
        this.random = new SplittableRandom(seed);
    }

    /** Cooldown set on an attack when it starts. */
    static int cooldownFor(GuardianPhase phase) {
        // Cooldowns are counted in observations; non-attack phases get none.
        return switch (phase) {
            case STRAFE -> 200;
            case DIVE -> 140;
            case BARRAGE -> 120;
            case SIPHON_LASER, STORM -> 700;
            case CONCLAVE -> 2400;
            case NOVA -> 600;
            default -> 0;
        };
    }

    @Override public GuardianSettings settings() {
        return settings;
    }

    @Override public int fightSize() {
        return fightSize;
    }

    @Override public float scale() {
        // Each engaged player beyond the first adds playerScaling, so a scaling of 0.5 with three
        // players gives 2.0.
        return 1.0f + settings.playerScaling() * (fightSize - 1);
    }

    @Override public float maxShield() {
        return settings.shield() * scale();
    }

    @Override public float fury() {
        return fury;
    }

    @Override public boolean exposed() {
        return exposedTicks > 0;
    }

    @Override public float wardFloor(int alive, int total) {
        if (alive <= 0 || total <= 0) {
            return 0.0f;
        }
        // With a max shield of 1000 and 4 of 10 crystals alive, 0.65 * 1000 * 4 / 10 = 260 of
        // shield cannot be damaged.
        return WARD_SHARE * maxShield() * Math.min(alive, total) / total;
    }

    @Override public void observe(int engaged) {
        // Growth takes effect at once, but shrinking needs 1200 consecutive lower observations and
        // then drops by only one.
        int seen = Math.min(MAX_FIGHT_SIZE, Math.max(0, engaged));
        if (seen >= fightSize) {
            fightSize = Math.max(fightSize, seen);
            sizeHold = 0;
        } else if (++sizeHold >= FIGHT_SIZE_HOLD) {
            fightSize = Math.max(1, fightSize - 1);
            sizeHold = 0;
        }
        // Full fury fades to zero over 1500 observations.
        fury = Math.max(0, fury - FURY_DRAIN);
        bucket = Math.max(0, bucket - BUCKET_DRAIN);
        for (int i = 0; i < cooldowns.length; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }
        if (chargedLockout > 0) {
            chargedLockout--;
        }
        if (exposedTicks > 0) {
            exposedTicks--;
        }
        if (sinceShieldHit < REGEN_DELAY) {
            sinceShieldHit++;
        }
        if (vendetta > 0) {
            vendetta--;
        }
    }

    @Override public AttackDecision plan(PlanningContext context) {
        if (context.hasArena() && context.hasTargets()) {
            // Masking out recorded bits leaves only milestones not yet acted on.
            int crossed = crossedMilestones(context) & ~milestones;
            if (crossed != 0) {
                // Milestones fire one at a time, lowest first.
                int bit = Integer.lowestOneBit(crossed);
                milestones |= bit;
                // Losing the last crystal forces CONCLAVE; other milestones force a charged
                // attack. Either way idle, cooldowns and lockout are bypassed.
                return AttackDecision.of(bit == CRYSTALS_ALL ? GuardianPhase.CONCLAVE : pickCharged(context, true));
            }
        }
        // Reaching zero fires once: the timer resets to -1 even when the context reports no
        // vendetta target.
        if (vendetta == 0) {
            vendetta = -1;
            if (context.vendettaDistance() >= 0) {
                // A nearby target draws a DIVE, a distant one a BARRAGE.
                GuardianPhase phase = context.vendettaDistance() < 50 ? GuardianPhase.DIVE : GuardianPhase.BARRAGE;
                return new AttackDecision(phase, AttackDecision.Target.VENDETTA);
            }
        }
        // The idle pause also covers the time when no arena or targets exist, since it counts down
        // first.
        if (idle > 0) {
            idle--;
            return AttackDecision.NONE;
        }
        if (!context.hasArena() || !context.hasTargets()) {
            return AttackDecision.NONE;
        }
        // The charged-only pick honours cooldowns and lockout, so it can return null and force a
        // short wait.
        GuardianPhase pick = failures >= FAILURES_BEFORE_CHARGED
                ? pickCharged(context, false) : pickAny(context);
        if (pick == null) {
            // Nothing available yet — retry soon.
            idle = 20;
            return AttackDecision.NONE;
        }
        return AttackDecision.of(pick);
    }

    private static int crossedMilestones(PlanningContext context) {
        int bits = 0;
        int total = context.totalCrystals();
        if (total > 0) {
            int destroyed = context.destroyedCrystals();
            // Integer form of destroyed / total >= 1/3: with 9 crystals, 3 destroyed gives 9 >= 9,
            // and 6 destroyed sets the two-thirds bit as 18 >= 18.
            if (destroyed * 3 >= total) bits |= CRYSTALS_THIRD;
            if (destroyed * 3 >= total * 2) bits |= CRYSTALS_TWO_THIRDS;
            if (context.aliveCrystals() <= 0) bits |= CRYSTALS_ALL;
            // A broken shield needs both no crystal alive and no shield left; the health bits are
            // checked even without crystals.
            if (context.aliveCrystals() <= 0 && context.shieldFraction() <= 0) bits |= SHIELD_BROKEN;
        }
        if (context.healthFraction() <= 0.5f) bits |= HEALTH_HALF;
        if (context.healthFraction() <= 0.2f) bits |= HEALTH_FIFTH;
        return bits;
    }

    private float weight(GuardianPhase phase, PlanningContext context, boolean ignoreConditions) {
        // Fury scales the charged and area attacks by 1 at calm up to 3 at full fury.
        float boost = 1.0f + 2.0f * fury;
        boolean targets = context.hasTargets();
        double near = context.nearestTargetDistance();
        return switch (phase) {
            case STRAFE -> 20.0f * context.playersNearGuardian();
            // A nearest target closer than 40 favours DIVE; at 40 or beyond BARRAGE is favoured
            // instead.
            case DIVE -> targets ? 30.0f * (near < 40 ? 1.5f : 1.0f) : 0.0f;
            case BARRAGE -> targets ? 40.0f * (near >= 40 ? 1.5f : 1.0f) : 0.0f;
            case SIPHON_LASER, STORM -> 14.0f * boost;
            // CONCLAVE gets weight only after a third of the crystals are destroyed, the same test
            // as the first milestone.
            case CONCLAVE -> ignoreConditions || conclaveUnlocked(context) ? 6.0f * boost : 0.0f;
            case NOVA -> 18.0f * context.playersOnArenaFloor() * boost;
            default -> 0.0f;
        };
    }

    private static boolean conclaveUnlocked(PlanningContext context) {
        return context.totalCrystals() > 0 && context.destroyedCrystals() * 3 >= context.totalCrystals();
    }

    private GuardianPhase pickAny(PlanningContext context) {
        float[] weights = new float[ATTACKS.length];
        float total = 0.0f;
        for (int i = 0; i < ATTACKS.length; i++) {
            GuardianPhase phase = ATTACKS[i];
            // Skipped attacks keep weight 0 and so can never be rolled.
            if (cooldowns[phase.ordinal()] > 0 || phase.charged() && chargedLockout > 0) continue;
            weights[i] = weight(phase, context, false);
            total += weights[i];
        }
        return roll(weights, total);
    }

    private GuardianPhase pickCharged(PlanningContext context, boolean forced) {
        float[] weights = new float[ATTACKS.length];
        float total = 0.0f;
        for (int i = 0; i < ATTACKS.length; i++) {
            GuardianPhase phase = ATTACKS[i];
            if (!phase.charged()) continue;
            // Forced picks ignore both cooldowns and the charged lockout.
            if (!forced && (cooldowns[phase.ordinal()] > 0 || chargedLockout > 0)) continue;
            // A forced pick never repeats the last charged attack.
            if (forced && phase == lastCharged) continue;
            weights[i] = weight(phase, context, false);
            total += weights[i];
        }
        GuardianPhase pick = roll(weights, total);
        if (pick == null && forced) {
            // If no charged attack has weight, forced picks alternate between SIPHON_LASER and
            // STORM.
            return lastCharged == GuardianPhase.SIPHON_LASER ? GuardianPhase.STORM : GuardianPhase.SIPHON_LASER;
        }
        return pick;
    }

    private GuardianPhase roll(float[] weights, float total) {
        if (total <= 0.0f) {
            return null;
        }
        // Weighted pick: with weights 20, 30, 0 and a value of 35, subtracting 20 leaves 15 and
        // subtracting 30 goes negative, so the second attack is chosen.
        double value = random.nextDouble() * total;
        for (int i = 0; i < weights.length; i++) {
            value -= weights[i];
            if (weights[i] > 0 && value < 0.0) {
                return ATTACKS[i];
            }
        }
        // Catches a value that float rounding leaves non-negative after the last subtraction,
        // returning the last attack with positive weight.
        for (int i = weights.length - 1; i >= 0; i--) {
            if (weights[i] > 0) {
                return ATTACKS[i];
            }
        }
        return null;
    }

    @Override public void attackStarted(GuardianPhase attack) {
        // Non-attack phases set no cooldown or lockout.
        if (!attack.attack()) {
            return;
        }
        cooldowns[attack.ordinal()] = cooldownFor(attack);
        // Re-set (not add) the shared lockout for charged attacks.
        if (attack.charged()) {
            chargedLockout = CHARGED_LOCKOUT;
            lastCharged = attack;
        }
    }

    @Override public void attackFinished(GuardianPhase attack, boolean success) {
        if (success) {
            failures = 0;
            if (attack.charged()) {
                exposedTicks = EXPOSED_TICKS;
            }
        } else {
            failures++;
            // A failed attack comes back sooner: its remaining cooldown is halved with integer
            // division, so 75 becomes 37.
            cooldowns[attack.ordinal()] /= 2;
        }
        // After a failure the pause is 35% of the roll, so a roll of 80 gives 28.
        idle = Math.round(rollIdle() * (success ? 1.0f : 0.35f));
    }

    private float rollIdle() {
        // The base pause runs from 80 at no fury to 30 at full fury, so fury 0.5 gives 55; three
        // players divide that by 1.24 to about 44, and the random factor then scales it by 0.75 to
        // 1.25.
        float base = IDLE_CALM + (IDLE_FURIOUS - IDLE_CALM) * fury;
        // Larger fights pause less between attacks.
        base /= 1.0f + 0.12f * (fightSize - 1);
        return base * (0.75f + 0.5f * (float) random.nextDouble());
    }

    @Override public void crystalDestroyed(boolean marked) {
        fury = Math.min(1.0f, fury + FURY_PER_CRYSTAL);
        if (marked) {
            vendetta = VENDETTA_DELAY;
        }
    }

    @Override public int rollLaserDuration() {
        // Uniform between 160 and 260 inclusive.
        return 160 + random.nextInt(101);
    }

    @Override public ShieldHit absorb(float damage, float shield, int alive, int total, boolean weakSpot) {
        // The negated test also sends NaN damage down the deflect path.
        if (!(damage > 0)) {
            return new ShieldHit(shield, 0, ShieldHit.Outcome.DEFLECTED);
        }
        // Body hits keep only 40% of the damage.
        float reduced = damage * (weakSpot ? 1.0f : BODY_FACTOR);
        if (shield > 0) {
            float pool = shield - wardFloor(alive, total);
            if (pool <= 0.001f) {
                // Nothing above the ward floor: deflect without filling the bucket.
                fury = Math.min(1.0f, fury + FURY_PER_FULL_HIT * 0.25f);
                return new ShieldHit(shield, 0, ShieldHit.Outcome.DEFLECTED);
            }
            // Only the shield above the ward floor can take the hit.
            float cap = Math.max(1.0f, maxShield() * SHIELD_HIT_CAP);
            // With a max shield of 2000 the cap is 50: a weak-spot hit of 100 is cut to 50, uses
            // one bucket unit, and is then cut to what lies above the ward floor.
            float through = limit(Math.min(reduced * (exposed() ? EXPOSED_SHIELD : 1.0f), cap), cap);
            through = Math.min(through, pool);
            if (through <= 0) {
                return new ShieldHit(shield, 0, ShieldHit.Outcome.DEFLECTED);
            }
            // Any shield damage restarts the regeneration delay.
            sinceShieldHit = 0;
            fury = Math.min(1.0f, fury + FURY_PER_FULL_HIT * through / cap);
            return new ShieldHit(Math.max(0, shield - through), 0, ShieldHit.Outcome.SHIELD);
        }
        // Health hits are capped at 5% of base health, at least 1, and divided by the square root
        // of scale, so a scale of 4 halves them.
        float cap = Math.max(1.0f, settings.health() * HEALTH_HIT_CAP);
        float chip = reduced * (exposed() ? EXPOSED_HEALTH : 1.0f) / (float) Math.sqrt(scale());
        float through = limit(Math.min(chip, cap), cap);
        // Chips this small are deflected, though limit has already added them to the bucket.
        if (through < 0.01f) {
            return new ShieldHit(0, 0, ShieldHit.Outcome.DEFLECTED);
        }
        fury = Math.min(1.0f, fury + FURY_PER_FULL_HIT * through / cap);
        return new ShieldHit(0, through, ShieldHit.Outcome.HEALTH);
    }

    private float limit(float hit, float cap) {
        // The bucket is measured in cap units: at 3.5 full, a one-cap hit is cut to half a cap and
        // fills it to 4; later hits return 0 until observe drains it.
        float room = BUCKET_SIZE - bucket;
        if (room <= 0) {
            return 0;
        }
        float units = hit / cap;
        if (units > room) {
            units = room;
            hit = room * cap;
        }
        bucket += units;
        return hit;
    }

    @Override public float regenerate(float shield, int alive, int total) {
        float max = maxShield();
        // No regeneration with no crystals alive or within REGEN_DELAY observations of a shield
        // hit; the shield is still clamped to the current max, which falls when the fight shrinks.
        if (alive <= 0 || total <= 0 || shield >= max || sinceShieldHit < REGEN_DELAY) {
            return Math.min(shield, max);
        }
        // With a max of 1000 and 5 of 10 crystals alive, the shield regains 1000 * 0.5 / 360,
        // about 1.39, per call.
        float rate = max * Math.min(alive, total) / total / REGEN_TICKS;
        return Math.min(max, shield + rate);
    }

    @Override public float backlash(float shield, int total) {
        if (total <= 0) {
            return shield;
        }
        // With a max shield of 1000 and 10 crystals, each backlash removes 50, never going below
        // zero.
        return Math.max(0, shield - maxShield() * BACKLASH / total);
    }

    @Override public GuardianMemory memory() {
        return new GuardianMemory(GuardianMemory.SCHEMA, milestones, fury, fightSize);
    }

    @Override public void restore(GuardianMemory memory) {
        // A null memory starts from FRESH; the timers, cooldowns, bucket and exposure keep their
        // current values, and only the shrink countdown is reset.
        GuardianMemory clean = (memory == null ? GuardianMemory.FRESH : memory).sanitized();
        milestones = clean.milestones();
        fury = clean.fury();
        fightSize = clean.fightSize();
        sizeHold = 0;
    }
}
