package net.calvolor.draconicnext.common.guardian;

import net.minecraft.util.Mth;

/**
 * Timing curves for the Guardian's crystal rising out of its block: a short wind-up dip up to
 * {@link #LIFTOFF}, then an accelerating climb of up to {@link #RISE_HEIGHT}, complete at
 * {@link #RENDER_CUTOFF}.
 */
public final class ChaosCrystalRise {
	private ChaosCrystalRise() {}

	/** Transform at which the wind-up ends and the climb begins. */
	public static final float LIFTOFF = 0.18f;
	/** Transform at which the climb reaches its full height. */
	public static final float RENDER_CUTOFF = 0.97f;
	public static final float FADE_OUT = 0.04f;

	/** Height the crystal climbs by the end of the ascent. */
	public static final double RISE_HEIGHT = 70.0;
	public static final int BORE_RADIUS = 3;

	/** Depth of the dip during the wind-up. */
	private static final double WIND_UP_DIP = 0.35;
	/** Exponent of the climb: slow out of its seat, faster the higher it climbs. */
	private static final double CLIMB_CURVE = 1.6;

	/** 0..1 progress of the ascent given the raw transform (0 until LIFTOFF, 1 from RENDER_CUTOFF). */
	public static float ascentAt(float transform) {
		// Example: transform 0.575 gives (0.575 - 0.18) / 0.79 = 0.5.
		return Mth.clamp((transform - LIFTOFF) / (RENDER_CUTOFF - LIFTOFF), 0.0f, 1.0f);
	}

	/** Offset from the resting height: a small dip during the wind-up, then the climb. */
	public static double riseAt(float transform) {
		if (transform <= 0f) return 0.0;
		float u = ascentAt(transform);
		// Example: u = 0.5 gives 0.5^1.6 ≈ 0.33 of RISE_HEIGHT, about 23 blocks.
		if (u > 0f) return Math.pow(u, CLIMB_CURVE) * RISE_HEIGHT;
		float w = Mth.clamp(transform / LIFTOFF, 0f, 1f);
		// The dip is deepest (-0.35) at half of LIFTOFF and back to 0 at LIFTOFF, where the climb
		// begins from 0.
		return -WIND_UP_DIP * Mth.sin(w * Mth.PI);
	}

	/** Strain on 0..1: max as the wind-up bites, decaying to zero the moment it lifts. */
	public static float strainAt(float transform) {
		if (transform <= 0f) return 0f;
		// Transform 0 returns 0 through the guard above. Any positive transform starts close to 1
		// and falls to 0 at LIFTOFF.
		return 1.0f - Mth.clamp(transform / LIFTOFF, 0f, 1f);
	}

	/** Crack opening on 0..1, growing with the square of the ascent. */
	public static float crackAt(float transform) {
		float u = ascentAt(transform);
		return u * u;
	}

}
