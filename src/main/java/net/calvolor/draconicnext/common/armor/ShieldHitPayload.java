/*
 * Carries the id of a player whose shield was hit and the blocked power, from the server to nearby
 * clients. send builds one payload and sends it to each player in the same level within range.
 * Power is packed into a byte scaled by 127, so only 128 steps survive the trip.
 */
package net.calvolor.draconicnext.common.armor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Tells players within 64 blocks that an entity's shield was hit.
 * {@code power} is kept between 0 and 1 and sent as a single byte.
 */
public record ShieldHitPayload(int entityId, float power) implements CustomPacketPayload {
	public static final Type<ShieldHitPayload> TYPE = new Type<>(DraconicNext.id("shield_hit"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ShieldHitPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeVarInt(payload.entityId);
				// Clamping first keeps the cast within a positive byte: 0.5 becomes 63 and reads
				// back as 63/127 ≈ 0.496, while 1.0 becomes 127.
				buffer.writeByte((int) (Math.clamp(payload.power, 0F, 1F) * 127F));
			},
			buffer -> new ShieldHitPayload(
					buffer.readVarInt(),
					Math.clamp(buffer.readByte() / 127F, 0F, 1F))
	);

	@Override
	public Type<ShieldHitPayload> type() {
		return TYPE;
	}

	/**
	 * blocked is not clamped here; it is only clamped when the payload is encoded.
	 */
	static void send(Player hit, ServerLevel level, float blocked) {
		ShieldHitPayload payload = new ShieldHitPayload(hit.getId(), blocked);
		for (ServerPlayer viewer : level.players()) {
			// Compares squared distances, so 4096 is the squared range and no square root is
			// needed.
			if (viewer.distanceToSqr(hit) <= 64 * 64) {
				DraconicNext.platform().sendToPlayer(viewer, payload);
			}
		}
	}
}
