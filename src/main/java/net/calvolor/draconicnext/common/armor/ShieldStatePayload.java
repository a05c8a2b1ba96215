/*
 * Sends a shield entropy fraction to a client, packed into one unsigned byte with 250 steps.
 */
package net.calvolor.draconicnext.common.armor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.calvolor.draconicnext.common.DraconicNext;

public record ShieldStatePayload(float entropy) implements CustomPacketPayload {
	public static final Type<ShieldStatePayload> TYPE = new Type<>(DraconicNext.id("shield_state"));

	/**
	 * Clamped to 0..1, scaled by 250 with rounding, and read back unsigned: 0.5 becomes 125 and
	 * returns exactly 0.5, while 0.333 becomes 83 and returns 0.332.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ShieldStatePayload> STREAM_CODEC =
			StreamCodec.of(
					(buffer, payload) -> buffer.writeByte(Math.round(
							Math.clamp(payload.entropy, 0F, 1F) * 250F)),
					buffer -> new ShieldStatePayload(
							Math.clamp(buffer.readUnsignedByte() / 250F, 0F, 1F)));

	@Override
	public Type<ShieldStatePayload> type() {
		return TYPE;
	}
}
