package net.calvolor.draconicnext.common.guardian;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.calvolor.draconicnext.api.guardian.GuardianSettings;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * The {@code guardian} config section. Every setting is a defaulted codec field, so older config
 * files load fine and the defaults come from {@link GuardianSettings#DEFAULTS}.
 *
 * @param chaosGuardianHealth           the guardian's health (newly spawned guardians only).
 * @param disableGuardianCrystalRespawn kept for config compatibility; crystals never respawn.
 * @param guardianCanKillCreative       kept for config compatibility; the guardian never
 *                                      targets creative or spectator players.
 * @param chaosGuardianLoading          false disables the fight's chunk loading.
 * @param guardianShield                the one-player fight's shield power.
 * @param guardianPlayerScaling         the per-extra-player shield fraction.
 */
public record GuardianConfig(
        int chaosGuardianHealth,
        boolean disableGuardianCrystalRespawn,
        boolean guardianCanKillCreative,
        boolean chaosGuardianLoading,
        int guardianShield,
        float guardianPlayerScaling) {
    /**
     * These checks and the codec ranges must agree. The codec turns a bad value into a decode
     * error, while a record built in code throws here.
     */
    public GuardianConfig {
        if (chaosGuardianHealth < 1) {
            throw new IllegalArgumentException("chaosGuardianHealth must be positive");
        }
        if (guardianShield < 0) {
            throw new IllegalArgumentException("guardianShield must not be negative");
        }
        // Written as a negated range test so that NaN, which fails every comparison, is rejected
        // too.
        if (!(guardianPlayerScaling >= 0.0f && guardianPlayerScaling <= 4.0f)) {
            throw new IllegalArgumentException("guardianPlayerScaling must be within 0..4");
        }
    }

    /**
     * This goes through the checks above, so GuardianSettings.DEFAULTS must stay within these
     * ranges or this class fails to initialize.
     */
    public static final GuardianConfig DEFAULTS = new GuardianConfig(
            GuardianSettings.DEFAULTS.health(),
            false,
            true,
            true,
            GuardianSettings.DEFAULTS.shield(),
            GuardianSettings.DEFAULTS.playerScaling());

    /**
     * A missing key decodes to the matching DEFAULTS value, and encoding always writes every
     * field. The ranges repeat the constructor's limits, with 1_000_000_000 as the upper bound.
     */
    public static final MapCodec<GuardianConfig> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.intRange(1, 1_000_000_000).optionalFieldOf("chaosGuardianHealth")
                            .xmap(value -> value.orElse(DEFAULTS.chaosGuardianHealth), Optional::of)
                            .forGetter(GuardianConfig::chaosGuardianHealth),
                    Codec.BOOL.optionalFieldOf("disableGuardianCrystalRespawn")
                            .xmap(value -> value.orElse(DEFAULTS.disableGuardianCrystalRespawn), Optional::of)
                            .forGetter(GuardianConfig::disableGuardianCrystalRespawn),
                    Codec.BOOL.optionalFieldOf("guardianCanKillCreative")
                            .xmap(value -> value.orElse(DEFAULTS.guardianCanKillCreative), Optional::of)
                            .forGetter(GuardianConfig::guardianCanKillCreative),
                    Codec.BOOL.optionalFieldOf("chaosGuardianLoading")
                            .xmap(value -> value.orElse(DEFAULTS.chaosGuardianLoading), Optional::of)
                            .forGetter(GuardianConfig::chaosGuardianLoading),
                    Codec.intRange(0, 1_000_000_000).optionalFieldOf("guardianShield")
                            .xmap(value -> value.orElse(DEFAULTS.guardianShield), Optional::of)
                            .forGetter(GuardianConfig::guardianShield),
                    Codec.floatRange(0f, 4f).optionalFieldOf("guardianPlayerScaling")
                            .xmap(value -> value.orElse(DEFAULTS.guardianPlayerScaling), Optional::of)
                            .forGetter(GuardianConfig::guardianPlayerScaling))
                    .apply(instance, GuardianConfig::new));

    /**
     * One line per setting, in record order.
     */
    public static final String[] COMMENTS = {
        "chaosGuardianHealth: the chaos guardian's health (only affects newly spawned guardians).",
        "disableGuardianCrystalRespawn: kept for older configs; guardian crystals never respawn "
                + "during a fight.",
        "guardianCanKillCreative: kept for older configs; the guardian never targets creative or "
                + "spectator players.",
        "chaosGuardianLoading: false disables the guardian fight's chunk loading (only active "
                + "while players are within 224 blocks).",
        "guardianShield: the guardian's aegis (shield) for a one-player fight.",
        "guardianPlayerScaling: extra aegis per additional engaged player, as a fraction of "
                + "guardianShield (0 disables scaling)."
    };

    /**
     * The loaded config values, or the defaults when the config isn't available yet.
     */
    public static GuardianConfig current() {
        // Any RuntimeException from the config lookup yields DEFAULTS, not only the not-loaded
        // case.
        try {
            return DraconicNext.config().tweaks().guardian();
        } catch (RuntimeException notLoaded) {
            return DEFAULTS;
        }
    }

    /** Builds guardian settings from these config values, keeping the defaults for the rest. */
    public GuardianSettings settings() {
        // Only health, shield and player scaling come from config. Crystal ward, fracture window
        // and the chaotic bypass always use defaults, and the three boolean settings don't feed
        // GuardianSettings.
        GuardianSettings defaults = GuardianSettings.DEFAULTS;
        return new GuardianSettings(
                chaosGuardianHealth,
                guardianShield,
                defaults.crystalWard(),
                defaults.fractureWindow(),
                defaults.chaoticBypassCrystalShield(),
                guardianPlayerScaling);
    }
}
