/*
 * Converts ParticleSettings to and from a flat Raw form: 28 doubles holding 14 base/random pairs,
 * a delay, a type and a collision flag. The map codec reads Raw and converts it with settings, and
 * turns an IllegalArgumentException from that conversion into a DataResult error. The stream codec
 * shares settings and raw but lets such exceptions propagate.
 */
package net.calvolor.draconicnext.common.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.calvolor.draconicnext.api.machine.ParticleSettings;

public final class ParticleSettingsCodec {
    /**
     * Flat intermediate form in which ranges alternate base, random, base, random.
     */
    private record Raw(List<Double> ranges, int delay, int type, boolean collision) {
    }

    public static final Codec<ParticleSettings> CODEC = RecordCodecBuilder.<Raw>create(instance -> instance.group(
            Codec.DOUBLE.listOf(28, 28).fieldOf("ranges").forGetter(Raw::ranges),
            Codec.INT.fieldOf("delay").forGetter(Raw::delay),
            Codec.INT.fieldOf("type").forGetter(Raw::type),
            Codec.BOOL.fieldOf("collision").forGetter(Raw::collision)
    ).apply(instance, Raw::new)).comapFlatMap(raw -> {
        try {
            return DataResult.success(settings(raw));
        } catch (IllegalArgumentException invalid) {
            return DataResult.error(invalid::getMessage);
        }
    }, ParticleSettingsCodec::raw);

    private static ParticleSettings settings(Raw raw) {
        ArrayList<ParticleSettings.Range> ranges = new ArrayList<>();
        // Reads pairs at i and i + 1. Both sources supply exactly 28 values, so i + 1 is always in
        // bounds. For example, indices 26 and 27 form the 14th range.
        for (int i = 0; i < raw.ranges.size(); i += 2) {
            ranges.add(new ParticleSettings.Range(raw.ranges.get(i), raw.ranges.get(i + 1)));
        }
        return new ParticleSettings(ranges, raw.delay, raw.type, raw.collision);
    }

    /**
     * Writes two doubles per range without checking the count. Decode always reads 28, so the
     * stream round-trips only when the settings hold 14 ranges.
     */
    private static Raw raw(ParticleSettings settings) {
        ArrayList<Double> ranges = new ArrayList<>();
        settings.ranges().forEach(range -> {
            ranges.add(range.base());
            ranges.add(range.random());
        });
        return new Raw(ranges, settings.delay(), settings.type(), settings.collision());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, ParticleSettings> STREAM_CODEC
            = new StreamCodec<>() {
        @Override
        public ParticleSettings decode(RegistryFriendlyByteBuf buffer) {
            ArrayList<Double> values = new ArrayList<>();
            // The count is fixed rather than length-prefixed, matching the 28 values the map codec
            // requires.
            for (int i = 0; i < 28; i++) {
                values.add(buffer.readDouble());
            }
            return settings(new Raw(
                    values, buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean()
            ));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ParticleSettings settings) {
            raw(settings).ranges.forEach(buffer::writeDouble);
            buffer.writeVarInt(settings.delay());
            buffer.writeVarInt(settings.type());
            buffer.writeBoolean(settings.collision());
        }
    };

    private ParticleSettingsCodec() {
    }
}
