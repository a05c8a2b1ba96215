package net.calvolor.draconicnext.common.armor;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * The shield points stored on a stack. Decoding goes through {@link #of},
 * so malformed input is clamped rather than rejected.
 */
public record ShieldData(float points) {
	public static final ShieldData EMPTY = new ShieldData(0F);

	public static final Codec<ShieldData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.FLOAT.optionalFieldOf("points", 0F).forGetter(ShieldData::points)
	).apply(instance, ShieldData::of));

	/**
	 * Reading goes through of, so a bad float off the wire becomes 0 instead of throwing.
	 */
	public static final StreamCodec<ByteBuf, ShieldData> STREAM_CODEC = StreamCodec.of(
			(buffer, data) -> buffer.writeFloat(data.points),
			buffer -> of(buffer.readFloat())
	);

	/** Clamps any value to a finite, non-negative count. */
	public static ShieldData of(float points) {
		// NaN and both infinities become 0; negative values become 0.
		return new ShieldData(Float.isFinite(points) ? Math.max(0F, points) : 0F);
	}

	/**
	 * Direct construction throws on bad values; only of clamps them.
	 */
	public ShieldData {
		// Also rejects NaN, which fails the comparison.
		if (!(points >= 0F) || Float.isInfinite(points)) {
			throw new IllegalArgumentException("Invalid shield data");
		}
	}
}
