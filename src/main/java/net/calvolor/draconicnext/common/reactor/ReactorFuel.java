/*
 * Two amounts carried on reactor fuel items, checked in the compact constructor, with a save codec
 * and a network codec that both build through that constructor.
 */
package net.calvolor.draconicnext.common.reactor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Reactor fuel data component: the reactable and converted amounts, kept as doubles. Both must be finite and
 * non-negative.
 */
public record ReactorFuel(double reactable, double converted) {
    /**
     * Every decode runs this check, so NaN, infinite or negative values throw. Negative zero
     * passes, because -0.0 < 0 is false.
     */
    public ReactorFuel {
        if (!Double.isFinite(reactable) || !Double.isFinite(converted) || reactable < 0 || converted < 0) {
            throw new IllegalArgumentException("Invalid reactor fuel");
        }
    }

    public static final Codec<ReactorFuel> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.DOUBLE.fieldOf("reactable").forGetter(ReactorFuel::reactable),
            Codec.DOUBLE.fieldOf("converted").forGetter(ReactorFuel::converted)
    ).apply(instance, ReactorFuel::new));

    /**
     * Writes reactable, then converted, as doubles, and reads them back in the same order.
     */
    public static final StreamCodec<ByteBuf, ReactorFuel> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, ReactorFuel::reactable,
            ByteBufCodecs.DOUBLE, ReactorFuel::converted,
            ReactorFuel::new
    );
}
