/*
 * Holds one portable item's energy, mode and capacity-upgrade level as an immutable record, with a
 * codec for saved data and a stream codec for the network. The codecs and the constructor each
 * keep energy non-negative and mode and upgrade within 0..4. The with-methods return copies, so
 * every change passes through those checks again.
 */
package net.calvolor.draconicnext.common.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * One portable item's energy, user-selected mode and capacity upgrade level.
 */
public record PortableEnergyData(long energy, int mode, int capacityUpgrade) {
    /**
     * Shared default that component readers fall back to when no data is stored.
     */
    public static final PortableEnergyData EMPTY = new PortableEnergyData(0, 0, 0);

    /**
     * Missing fields default to 0 so partial saved data still decodes; out-of-range values fail
     * validation instead of reaching the constructor.
     */
    public static final Codec<PortableEnergyData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.validate(value -> value >= 0
                            ? DataResult.success(value) : DataResult.error(() -> "Negative item energy"))
                    .optionalFieldOf("energy", 0L).forGetter(PortableEnergyData::energy),
            Codec.intRange(0, 4)
                    .optionalFieldOf("mode", 0).forGetter(PortableEnergyData::mode),
            Codec.intRange(0, 4)
                    .optionalFieldOf("capacity_upgrade", 0)
                    .forGetter(PortableEnergyData::capacityUpgrade))
            .apply(instance, PortableEnergyData::new));

    public static final StreamCodec<ByteBuf, PortableEnergyData> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeLong(value.energy);
                // Mode and upgrade fit in one byte because they are at most 4, and they are read
                // back unsigned.
                buffer.writeByte(value.mode);
                buffer.writeByte(value.capacityUpgrade);
            },
            buffer -> new PortableEnergyData(
                    buffer.readLong(), buffer.readUnsignedByte(), buffer.readUnsignedByte()));

    public PortableEnergyData {
        // Rejects out-of-range data from any other source, such as withMode(5) or a decoded byte
        // above 4.
        if (energy < 0 || mode < 0 || mode > 4 || capacityUpgrade < 0 || capacityUpgrade > 4) {
            throw new IllegalArgumentException("Invalid portable energy component");
        }
    }

    /**
     * Energy is not capped here; MagnetItem.setStored clamps to capacity before calling this.
     */
    public PortableEnergyData withEnergy(long value) {
        return new PortableEnergyData(value, mode, capacityUpgrade);
    }

    public PortableEnergyData withMode(int value) {
        return new PortableEnergyData(energy, value, capacityUpgrade);
    }
}
