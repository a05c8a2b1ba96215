/*
 * Holds two transport settings, checked in the constructor and read through a MapCodec in which
 * each missing key falls back to the value in DEFAULTS; COMMENTS gives one description line per
 * key.
 */
package net.calvolor.draconicnext.common.transport;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

/** Tunables for the transport content. */
public record TransportConfig(int dislocatorChargePerPearl, boolean magnetsUseEnergy) {
    public TransportConfig {
        // The check runs on every construction, including those made by the codec.
        if (dislocatorChargePerPearl < 1 || dislocatorChargePerPearl > 512) {
            throw new IllegalArgumentException("dislocatorChargePerPearl must be 1-512");
        }
    }

    public static final TransportConfig DEFAULTS = new TransportConfig(4, true);

    /**
     * On decode an absent key becomes the default and intRange rejects values outside 1..512; on
     * encode both values are always written through Optional.of.
     */
    public static final MapCodec<TransportConfig> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.intRange(1, 512).optionalFieldOf("dislocatorChargePerPearl")
                    .xmap(value -> value.orElse(DEFAULTS.dislocatorChargePerPearl), Optional::of)
                    .forGetter(TransportConfig::dislocatorChargePerPearl),
            Codec.BOOL.optionalFieldOf("magnetsUseEnergy")
                    .xmap(value -> value.orElse(DEFAULTS.magnetsUseEnergy), Optional::of)
                    .forGetter(TransportConfig::magnetsUseEnergy)
    ).apply(instance, TransportConfig::new));

    public static final String[] COMMENTS = {
            "dislocatorChargePerPearl: Advanced Dislocator fuel points added per ender pearl (1 to 512; the tank holds 512).",
            "magnetsUseEnergy: magnets spend energy for every item they pull (true/false)."
    };
}
