package net.calvolor.draconicnext.api.guardian;

/** Tick timeline of the guardian's death sequence. */
public final class GuardianTimeline {

    public static final int SPIRAL_END = 80;
    public static final int REACTION_END = 120;
    public static final int SUSPENSION_END = 160;
    public static final int DISINTEGRATION_END = 220;
    public static final int BUILDUP_END = 250;
    /**
     * COLLAPSE runs from BUILDUP_END (250) up to this tick.
     */
    public static final int SHOCKWAVE_TICK = 256;
    public static final int END_TICK = 296;
    public static final double SHOCKWAVE_RADIUS = 72.0;
    public static final double CORE_HEIGHT = 3.0;
    public static final int CRATER_RADIUS = 26;
    public static final int CRATER_HEIGHT = 18;
    /** Crater depth at its centre. */
    public static final int CRATER_DEPTH = 6;
    public static final int CRATER_BLAST_INTERVAL = 8;
    /** Experience paid in full at the end tick. */
    public static final int DEATH_EXPERIENCE = 24_000;
    public static final double DEATH_ANCHOR_HEIGHT = 25.0;
    public static final double DEVOURER_ANCHOR_HEIGHT = 65.0;
    public static final int DEVOURER_TRANSFORM_DURATION = 240;

    private GuardianTimeline() {}

    /** The stage active at a (fractional) tick. */
    public static Stage stageAt(float ticks) {
        // Each window is half-open: a stage starts at the previous end and stops just before its
        // own.
        if (ticks < SPIRAL_END) return Stage.SPIRAL;
        if (ticks < REACTION_END) return Stage.REACTION;
        if (ticks < SUSPENSION_END) return Stage.SUSPENSION;
        if (ticks < DISINTEGRATION_END) return Stage.DISINTEGRATION;
        if (ticks < BUILDUP_END) return Stage.BUILDUP;
        if (ticks < SHOCKWAVE_TICK) return Stage.COLLAPSE;
        // Every tick from 256 on is AFTERMATH, including ticks past END_TICK.
        return Stage.AFTERMATH;
    }

    /** The death beam shows from the end of the spiral through suspension. */
    public static boolean deathBeamAt(float ticks) {
        // Covers ticks 80..159, while cratering covers 81..160, so the two are offset by one tick.
        return ticks >= SPIRAL_END && ticks < SUSPENSION_END;
    }

    /** The crater is carved after the spiral up to the end of suspension. */
    public static boolean crateringAt(int ticks) {
        return ticks > SPIRAL_END && ticks <= SUSPENSION_END;
    }

    /** Crater radius reached so far, growing linearly over the carving window. */
    public static double craterReach(int ticks) {
        // 80.0 is SUSPENSION_END - SPIRAL_END. For example, tick 120 gives 26 * 0.5 = 13.
        return CRATER_RADIUS * Math.max(0.0, Math.min(1.0, (ticks - SPIRAL_END) / 80.0));
    }

    /** Crater depth at a distance from its centre, shrinking linearly to the rim. */
    public static int craterDepth(double distance) {
        // The cast truncates toward zero. Distance 13 gives 3, distance 30 gives 0, and distance
        // 40 gives -3.
        return (int) (CRATER_DEPTH * (1.0 - distance / CRATER_RADIUS));
    }

    /** Devourer transformation ticks, rising from the spiral's end to the buildup's end. */
    public static int devourerTransformAt(int ticks) {
        // Returns 0 before the spiral ends and at least 1 after it, so 0 means the transform has
        // not started.
        if (ticks < SPIRAL_END) return 0;
        float rise = progress(ticks, SPIRAL_END, BUILDUP_END);
        // For example, tick 165 gives 85 / 170 = 0.5, so 120 ticks. Tick 250 or later gives the
        // full 240.
        return Math.max(1, (int) (rise * DEVOURER_TRANSFORM_DURATION));
    }

    /** The devourer appears from the tenth kill on, and on every odd kill from the third. */
    public static boolean shouldSummonDevourer(int guardiansKilled) {
        // && binds tighter than ||, so this is true for kills 3, 5, 7 and 9, and for every kill
        // from 10 on.
        return guardiansKilled >= 10 || guardiansKilled >= 3 && guardiansKilled % 2 == 1;
    }

    public static boolean earlyHandOff(int guardiansKilled) {
        // The range is inclusive: kill counts 3 through 7.
        return guardiansKilled >= 3 && guardiansKilled <= 7;
    }

    /** The experience pays out only at the end tick. */
    public static int experienceAt(int ticks) {
        // Only the exact tick 296 pays out. Any other tick, including a later one, returns 0.
        return ticks == END_TICK ? DEATH_EXPERIENCE : 0;
    }

    /** Progress of a window, clamped to 0..1. */
    public static float progress(float ticks, int from, int to) {
        // Because ticks is a float, the division is done in floating point.
        float value = (ticks - from) / (to - from);
        return value < 0 ? 0 : value > 1 ? 1 : value;
    }

    /** Smoothstep ease-in-out. */
    public static float smooth(float value) {
        // The input is not clamped. Pass a value in 0..1, for example from progress.
        return value * value * (3 - 2 * value);
    }

    /** Ease-out of a value clamped to 0..1. */
    public static float easeOut(float value, float power) {
        // A power above 1 starts fast and levels off near 1.
        return 1 - (float) Math.pow(1 - Math.max(0, Math.min(1, value)), power);
    }

    /** The timeline's stages, by tick window. */
    public enum Stage {
        SPIRAL, REACTION, SUSPENSION, DISINTEGRATION, BUILDUP, COLLAPSE, AFTERMATH
    }
}
