/*
 * Holds a dimension, a position and a rotation, and the compact constructor rejects bad values.
 * The save codec first decodes into an unchecked Raw record, then builds the real record and turns
 * a rejection into an error result. The network codec writes the six fields in a fixed order and
 * decodes them through the same constructor.
 */
package net.calvolor.draconicnext.common.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Dislocator destination; coordinates and rotation are validated on construction. */
public record DislocatorDestination(ResourceKey<Level> dimension,
        double x, double y, double z, float yaw, float pitch) {
    public DislocatorDestination {
        Objects.requireNonNull(dimension);
        // X and z must be finite and within ±3.0E7, while y only needs to be finite. Yaw must be
        // finite and pitch must lie in -90 to 90. For example, x = 3.5E7 or pitch = 91 throws.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 3.0E7 || Math.abs(z) > 3.0E7
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)
                || pitch < -90 || pitch > 90)
            throw new IllegalArgumentException("Invalid dislocator destination");
    }

    /**
     * Gives the codec a record with the same fields but no checks, so values can be read before
     * validation runs.
     */
    private record Raw(ResourceKey<Level> dimension, double x, double y, double z,
            float yaw, float pitch) {}

    /**
     * The pitch range is also enforced during decoding. Every other bound is checked when the Raw
     * values are converted.
     */
    public static final Codec<DislocatorDestination> CODEC =
            RecordCodecBuilder.<Raw>create(instance -> instance.group(
                    ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(Raw::dimension),
                    Codec.DOUBLE.fieldOf("x").forGetter(Raw::x),
                    Codec.DOUBLE.fieldOf("y").forGetter(Raw::y),
                    Codec.DOUBLE.fieldOf("z").forGetter(Raw::z),
                    Codec.FLOAT.fieldOf("yaw").forGetter(Raw::yaw),
                    Codec.floatRange(-90, 90).fieldOf("pitch").forGetter(Raw::pitch)
            ).apply(instance, Raw::new)).comapFlatMap(raw -> {
                try {
                    return DataResult.success(new DislocatorDestination(raw.dimension(),
                            raw.x(), raw.y(), raw.z(), raw.yaw(), raw.pitch()));
                } catch (IllegalArgumentException invalid) {
                    // Saved data that fails validation becomes a decode error instead of throwing
                    // out of the codec.
                    return DataResult.error(invalid::getMessage);
                }
            }, destination -> new Raw(destination.dimension(), destination.x(), destination.y(),
                    destination.z(), destination.yaw(), destination.pitch()));

    public static final StreamCodec<RegistryFriendlyByteBuf, DislocatorDestination> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public DislocatorDestination decode(RegistryFriendlyByteBuf buf) {
                    // Goes through the validating constructor, so a bad packet throws
                    // IllegalArgumentException instead of returning an error result. The read
                    // order must match encode.
                    return new DislocatorDestination(
                            ResourceKey.create(Registries.DIMENSION, buf.readIdentifier()),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readFloat(), buf.readFloat());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, DislocatorDestination destination) {
                    // The dimension is written as its identifier, then x, y, z, yaw and pitch, in
                    // the same order decode reads them.
                    buf.writeIdentifier(destination.dimension().identifier());
                    buf.writeDouble(destination.x());
                    buf.writeDouble(destination.y());
                    buf.writeDouble(destination.z());
                    buf.writeFloat(destination.yaw());
                    buf.writeFloat(destination.pitch());
                }
            };
}
