/*
 * Holds the armor, flight, last-stand and bow configuration as an immutable record decoded from
 * config data through CODEC. Every key is optional: the private field helper substitutes the
 * matching value from DEFAULTS when a key is absent. Range and non-negative checks in the codecs
 * reject bad values, and the compact constructors repeat the core checks for instances built in
 * code. Tier stats are flattened into the top-level map under wyvern or draconic prefixes, while
 * bow stats sit in a nested bow object.
 */
package net.calvolor.draconicnext.common.armor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.calvolor.draconicnext.api.armor.ArmorRules;
import net.calvolor.draconicnext.common.DraconicNext;

public record ArmorSettings(
        boolean enableFlight,
        int flightSpeedLimit,
        double flightSpeedModifier,
        boolean bowBlockDamage,
        boolean disableShieldHitEffect,
        boolean disableShieldHitSound,
        boolean disableArmorFOVCorrection,
        boolean disable3DModels,
        long lastStandEnergy,
        int lastStandCooldown,
        Tier wyvern,
        Tier draconic,
        Bow bow
) {

    /**
     * Energy and shield stats for one armor tier; tier(int) picks between the wyvern and draconic
     * instances.
     */
    public record Tier(long capacity, long receive, double shieldBase, double shieldRecovery, long shieldPointCost) {

        public Tier {
            // The negated comparisons reject NaN as well as negatives, because NaN >= 0 is false
            // and a NaN would slip through a plain < 0 test.
            if (capacity < 0 || receive < 0 || !(shieldBase >= 0) || !(shieldRecovery >= 0) || shieldPointCost < 0) {
                throw new IllegalArgumentException("Armor tier stats must be non-negative");
            }
        }

        /**
         * Returns a MapCodec so the five keys merge into the parent object with the prefix glued
         * on. For example, prefix "wyvern" reads wyvernBaseCapacity, wyvernMaxReceive and so on,
         * and each missing key falls back to the same stat of defaults.
         */
        static MapCodec<Tier> codec(final String prefix, final Tier defaults) {
            return RecordCodecBuilder.mapCodec(instance -> instance.group(
                    field(Codec.LONG.validate(ArmorSettings::nonNegative), prefix + "BaseCapacity", defaults.capacity).forGetter(Tier::capacity),
                    field(Codec.LONG.validate(ArmorSettings::nonNegative), prefix + "MaxReceive", defaults.receive).forGetter(Tier::receive),
                    field(Codec.doubleRange(0, 1_000_000), prefix + "BaseShieldCapacity", defaults.shieldBase).forGetter(Tier::shieldBase),
                    field(Codec.doubleRange(0, 10_000), prefix + "ShieldRecovery", defaults.shieldRecovery).forGetter(Tier::shieldRecovery),
                    field(Codec.LONG.validate(ArmorSettings::nonNegative), prefix + "ShieldRechargeCost", defaults.shieldPointCost).forGetter(Tier::shieldPointCost)
            ).apply(instance, Tier::new));
        }
    }

    public record Bow(
            double baseDamage,
            double damagePerTier,
            double damagePerLevel,
            double maxExplosionPower,
            int wyvernMaxZoom,
            int draconicMaxZoom
    ) {

        /**
         * Kept above CODEC because static fields initialize in textual order and the codec's
         * fallbacks read from this instance.
         */
        static final Bow DEFAULTS = new Bow(2, 1, 2, 4, 300, 600);

        static final Codec<Bow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                field(Codec.doubleRange(0, 10_000), "arrowDamage", DEFAULTS.baseDamage).forGetter(Bow::baseDamage),
                field(Codec.doubleRange(0, 10_000), "arrowDamagePerTier", DEFAULTS.damagePerTier).forGetter(Bow::damagePerTier),
                field(Codec.doubleRange(0, 10_000), "arrowDamagePerLevel", DEFAULTS.damagePerLevel).forGetter(Bow::damagePerLevel),
                field(Codec.doubleRange(0, 10), "explosionPowerLimit", DEFAULTS.maxExplosionPower).forGetter(Bow::maxExplosionPower),
                field(Codec.intRange(0, 1_000), "wyvernMagnification", DEFAULTS.wyvernMaxZoom).forGetter(Bow::wyvernMaxZoom),
                field(Codec.intRange(0, 1_000), "draconicMagnification", DEFAULTS.draconicMaxZoom).forGetter(Bow::draconicMaxZoom)
        ).apply(instance, Bow::new));

        /**
         * Only the three damage values go to the shared rules; the explosion limit and zoom stay
         * here.
         */
        public ArmorRules.BowStats stats() {
            return new ArmorRules.BowStats(baseDamage, damagePerTier, damagePerLevel);
        }

        /**
         * Tier 0 and any negative value pick the wyvern maximum, and 1 or above picks draconic, so
         * tier 2 gets 600 with the defaults.
         */
        public int maxZoom(final int tier) {
            return tier >= 1 ? draconicMaxZoom : wyvernMaxZoom;
        }
    }

    public ArmorSettings {
        // Double.isFinite rejects NaN and infinities before the range test. flightSpeedLimit may
        // be -1, which matches the codec's lower bound, but anything lower throws.
        if (!Double.isFinite(flightSpeedModifier) || flightSpeedModifier < 0 || lastStandEnergy < 0 || lastStandCooldown < 0 || flightSpeedLimit < -1) {
            throw new IllegalArgumentException("Invalid armor settings");
        }
    }

    /**
     * Uses the same selection as Bow.maxZoom: 1 or more returns draconic, and everything else
     * returns wyvern.
     */
    public Tier tier(final int tier) {
        return tier >= 1 ? draconic : wyvern;
    }

    /**
     * Arguments follow component order: flight on, speed limit -1, modifier 1, bow block damage
     * on, the four client options off, 10,000,000 last-stand energy and no cooldown. This must
     * stay above CODEC, whose fallbacks read it during static initialization.
     */
    public static final ArmorSettings DEFAULTS = new ArmorSettings(
            true, -1, 1, true, false, false, false, false, 10_000_000L, 0,
            new Tier(4_000_000L, 512_000L, 256, 2, 1_000L),
            new Tier(16_000_000L, 1_000_000L, 512, 4, 1_000L),
            Bow.DEFAULTS);

    /**
     * Fields are listed in component order so apply can pass them straight to the canonical
     * constructor. Codec ranges are tighter than the constructor checks: for example,
     * flightSpeedModifier must be at most 100 and lastStandCooldown at most 1,728,000 ticks.
     */
    public static final Codec<ArmorSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            field(Codec.BOOL, "enableFlight", DEFAULTS.enableFlight).forGetter(ArmorSettings::enableFlight),
            field(Codec.intRange(-1, 1_000), "flightSpeedLimit", DEFAULTS.flightSpeedLimit).forGetter(ArmorSettings::flightSpeedLimit),
            field(Codec.doubleRange(0, 100), "flightSpeedModifier", DEFAULTS.flightSpeedModifier).forGetter(ArmorSettings::flightSpeedModifier),
            field(Codec.BOOL, "bowBlockDamage", DEFAULTS.bowBlockDamage).forGetter(ArmorSettings::bowBlockDamage),
            field(Codec.BOOL, "disableShieldHitEffect", DEFAULTS.disableShieldHitEffect).forGetter(ArmorSettings::disableShieldHitEffect),
            field(Codec.BOOL, "disableShieldHitSound", DEFAULTS.disableShieldHitSound).forGetter(ArmorSettings::disableShieldHitSound),
            field(Codec.BOOL, "disableArmorFOVCorrection", DEFAULTS.disableArmorFOVCorrection).forGetter(ArmorSettings::disableArmorFOVCorrection),
            field(Codec.BOOL, "disable3DModels", DEFAULTS.disable3DModels).forGetter(ArmorSettings::disable3DModels),
            field(Codec.LONG.validate(ArmorSettings::nonNegative), "lastStandEnergy", DEFAULTS.lastStandEnergy).forGetter(ArmorSettings::lastStandEnergy),
            field(Codec.intRange(0, 1_728_000), "lastStandCooldown", DEFAULTS.lastStandCooldown).forGetter(ArmorSettings::lastStandCooldown),
            Tier.codec("wyvern", DEFAULTS.wyvern).forGetter(ArmorSettings::wyvern),
            Tier.codec("draconic", DEFAULTS.draconic).forGetter(ArmorSettings::draconic),
            field(Bow.CODEC, "bow", DEFAULTS.bow).forGetter(ArmorSettings::bow))
            .apply(instance, ArmorSettings::new));

    /**
     * Holds one human-readable line per key or key group, kept in step with the CODEC field names
     * by hand.
     */
    public static final String[] COMMENTS = {
            "enableFlight: set to false to disable the draconic chestplate's flight.",
            "flightSpeedLimit: highest flight speed setting in percent a player may choose (-1 = default 600, at most 1200).",
            "flightSpeedModifier: multiplies the armor flight speed.",
            "bowBlockDamage: set to false to stop explosive bow arrows from breaking blocks.",
            "disableShieldHitEffect / disableShieldHitSound / disableArmorFOVCorrection / disable3DModels: client-only visual and audio options.",
            "lastStandEnergy / lastStandCooldown: energy a set with a draconic piece spends to survive a lethal hit at one health, and the ticks before it can do so again (0 = every time).",
            "<tier>BaseCapacity / MaxReceive: energy per armor piece. <tier>BaseShieldCapacity: shield points of a full set without upgrades. <tier>ShieldRecovery: entropy recovered per 5 seconds, in percent, per piece without upgrades. <tier>ShieldRechargeCost: energy per recharged shield point.",
            "bow: arrowDamage / arrowDamagePerTier / arrowDamagePerLevel (arrow damage slider maximum), explosionPowerLimit, wyvernMagnification / draconicMagnification (magnification slider maximum, percent)."
    };

    /**
     * Decoding maps an absent key to fallback. Encoding wraps the value in Optional.of, so every
     * field is written back out, defaults included.
     */
    private static <T> MapCodec<T> field(final Codec<T> codec, final String name, final T fallback) {
        return codec.optionalFieldOf(name).xmap(value -> value.orElse(fallback), Optional::of);
    }

    /**
     * Applied through Codec.validate on the long fields, so a negative value fails decoding
     * instead of reaching a constructor.
     */
    private static DataResult<Long> nonNegative(final long value) {
        return value >= 0 ? DataResult.success(value) : DataResult.error(() -> "Value must not be negative");
    }

    /**
     * Reads the armor section from the mod's config on each call instead of caching it.
     */
    public static ArmorSettings get() {
        return DraconicNext.config().armor();
    }
}
