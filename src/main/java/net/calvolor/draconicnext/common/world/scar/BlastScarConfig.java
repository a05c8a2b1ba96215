package net.calvolor.draconicnext.common.world.scar;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Configuration for the plasma-scar biome a large reactor explosion leaves
 * behind (see {@link BlastScars}). The top-level flag gates the feature: when
 * false no new scars are created and no scar fire burns, while scars already
 * in progress still revert on schedule.
 */
public record BlastScarConfig(
   boolean blastScarEnabled,
   double blastScarDurationMultiplier,
   double blastScarFireMultiplier
) {
    /**
     * Both multipliers must be finite and within 0..10; NaN and infinities are rejected here as
     * well as by the codec ranges below.
     */
    public BlastScarConfig {
        for (double m : new double[] {blastScarDurationMultiplier, blastScarFireMultiplier}) {
            if (!Double.isFinite(m) || m < 0 || m > 10) {
                throw new IllegalArgumentException("Blast scar multipliers must be within 0..10");
            }
        }
    }

    public static final BlastScarConfig DEFAULTS = new BlastScarConfig(true, 1.0, 1.0);

    /**
     * Each missing field falls back to its own default, so a partial config still decodes.
     * Encoding always writes all three fields.
     */
    public static final MapCodec<BlastScarConfig> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("blastScarEnabled")
                    .xmap(value -> value.orElse(DEFAULTS.blastScarEnabled), Optional::of)
                    .forGetter(BlastScarConfig::blastScarEnabled),
            Codec.doubleRange(0, 10).optionalFieldOf("blastScarDurationMultiplier")
                    .xmap(value -> value.orElse(DEFAULTS.blastScarDurationMultiplier), Optional::of)
                    .forGetter(BlastScarConfig::blastScarDurationMultiplier),
            Codec.doubleRange(0, 10).optionalFieldOf("blastScarFireMultiplier")
                    .xmap(value -> value.orElse(DEFAULTS.blastScarFireMultiplier), Optional::of)
                    .forGetter(BlastScarConfig::blastScarFireMultiplier)
    ).apply(instance, BlastScarConfig::new));

    public static final String[] COMMENTS = {
            "blastScarEnabled: a large reactor explosion turns the area around its crater into the Plasma Scar biome (dark sky, haze, drifting plasma embers, basalt delta ambience) that reverts to the original biomes later. false stops new scars and their fire; existing scars still revert on schedule.",
            "blastScarDurationMultiplier: how long a scar lasts before its biomes revert, as a multiple of 10 Minecraft days (240000 ticks; 0 to 10, 0 disables new scars).",
            "blastScarFireMultiplier: how long living entities inside a fresh scar keep catching fire, as a multiple of 2 Minecraft days (48000 ticks; 0 to 10, 0 disables the fire; never longer than the scar)."
    };

    /** The fire window measured from scar creation (clamped to the scar life). */
    public long fireTicks() {
        // Example: fire 2.0 and duration 0.25 give min(60000, 96000) = 60000, so the fire lasts
        // the whole scar.
        return Math.min(totalTicks(), Math.round(48_000D * blastScarFireMultiplier));
    }

    /** The full scar life measured from creation. */
    public long totalTicks() {
        // Example: 1.5 gives 360000 ticks. A multiplier of 0 gives 0, which blast() treats as "no
        // scar".
        return Math.round(240_000D * blastScarDurationMultiplier);
    }

    /**
     * The effective configuration, or the defaults while the config is not
     * available yet.
     */
    public static BlastScarConfig current() {
        // Any RuntimeException from the config lookup yields the defaults, not only a missing
        // config.
        try {
            return DraconicNext.config().world().blastScar();
        } catch (RuntimeException notLoaded) {
            return DEFAULTS;
        }
    }
}
