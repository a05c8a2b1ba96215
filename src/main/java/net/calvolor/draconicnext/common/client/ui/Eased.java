package net.calvolor.draconicnext.common.client.ui;

import net.minecraft.util.Util;

/**
 * A frame-rate independent half life ease: each update keeps {@code 0.5^(dt/halfLife)} of the
 * remaining gap, and snaps onto the target once within 0.0001.
 */
public final class Eased {

    private final float halfLifeMs;
    private float value;
    private long lastNanos;

    private boolean primed;

    public Eased(float halfLifeMs) {
        this.halfLifeMs = halfLifeMs;
    }

    /** A 60 ms half life, for bar fills. */
    public static Eased bar() {
        return new Eased(60f);
    }

    /**
     * Move toward {@code target} and return the eased value.
     *
     * @param target the true current value; the first call, or one after the value became
     *     non finite, snaps to it.
     */
    public float follow(float target) {
        long now = Util.getNanos();

        // NaN or infinity would otherwise carry into every later blend and never recover.
        if (!primed || !Float.isFinite(value)) {
            // first sample, or a non finite current value: snap, don't glide from a dead value
            primed = true;
            value = target;
        } else {
            float dtMs = (now - lastNanos) / 1_000_000f;
            // exact half life: 0.5^(dt / T)
            float keep = (float) Math.pow(0.5, Math.max(0f, dtMs) / halfLifeMs);

            value = target + (value - target) * keep;

            // snap the last sub pixel so it lands exactly rather than asymptote forever
            if (Math.abs(value - target) < 0.0001f) {
                value = target;
            }
        }

        lastNanos = now;

        return value;
    }

    /** Double overload of {@link #follow(float)}. */
    public float follow(double target) {
        return follow((float) target);
    }

    /** Skip the glide and land on {@code target} immediately, e.g. when a screen reopens. */
    public void snap(float target) {
        value = target;
        primed = true;
        // Restarts the clock, so the next follow measures dt from the snap rather than from an
        // older call.
        lastNanos = Util.getNanos();
    }

    /** The current value without advancing. */
    public float value() {
        return value;
    }
}
