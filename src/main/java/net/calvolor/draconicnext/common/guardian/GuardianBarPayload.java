/*
 * A record of boss bar state sent from server to client, with a hand-written codec. Two factories
 * build fixed states that carry only an id and flags, and immune and exposed read the status
 * field.
 */
package net.calvolor.draconicnext.common.guardian;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Server to client state for the Guardian fight's boss bar.
 *
 * <p>{@code status} is one of {@link #NORMAL}, {@link #IMMUNE}, {@link #EXPOSED}. On decode
 * the crystal counts are capped at 255 and the status at {@link #EXPOSED}.</p>
 */
public record GuardianBarPayload(
        UUID barId,
        boolean active,
        float shield,
        float wardFloor,
        int crystals,
        int crystalsTotal,
        /** One of {@link #NORMAL}/{@link #IMMUNE}/{@link #EXPOSED}. */
        int status,
        float health,
        float maxHealth,
        float shieldPoints,
        float maxShieldPoints,
        boolean glitch) implements CustomPacketPayload {

    public static final int NORMAL = 0;
    public static final int IMMUNE = 1;
    public static final int EXPOSED = 2;

    public static final Type<GuardianBarPayload> TYPE = new Type<>(DraconicNext.id("guardian_bar"));

    /**
     * encode and decode must handle the same fields in the same order. A new field has to be added
     * at the same position on both sides, or every later read is shifted.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GuardianBarPayload> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public GuardianBarPayload decode(RegistryFriendlyByteBuf buf) {
                    // Arguments are evaluated left to right, so the reads follow field order.
                    // Worked example: a crystals value of 300 decodes as 255, and a status of 7
                    // decodes as 2, which is EXPOSED.
                    return new GuardianBarPayload(UUIDUtil.STREAM_CODEC.decode(buf), buf.readBoolean(), buf.readFloat(), buf.readFloat(),
                            Math.min(255, buf.readVarInt()), Math.min(255, buf.readVarInt()), Math.min(2, buf.readVarInt()),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, GuardianBarPayload payload) {
                    UUIDUtil.STREAM_CODEC.encode(buf, payload.barId);
                    buf.writeBoolean(payload.active);
                    buf.writeFloat(payload.shield);
                    buf.writeFloat(payload.wardFloor);
                    // Written as varints, so counts below 128 take a single byte.
                    buf.writeVarInt(payload.crystals);
                    buf.writeVarInt(payload.crystalsTotal);
                    buf.writeVarInt(payload.status);
                    buf.writeFloat(payload.health);
                    buf.writeFloat(payload.maxHealth);
                    buf.writeFloat(payload.shieldPoints);
                    buf.writeFloat(payload.maxShieldPoints);
                    buf.writeBoolean(payload.glitch);
                }
            };

    /**
     * Only the id is meaningful. active is false and every number is zero.
     */
    public static GuardianBarPayload inactive(UUID barId) {
        return new GuardianBarPayload(barId, false, 0.0f, 0.0f, 0, 0, NORMAL, 0.0f, 0.0f, 0.0f, 0.0f, false);
    }

    /**
     * active and glitch are both true and every number is zero. DevourerSummonSequence sends this
     * one for its bar.
     */
    public static GuardianBarPayload glitched(UUID barId) {
        return new GuardianBarPayload(barId, true, 0.0f, 0.0f, 0, 0, NORMAL, 0.0f, 0.0f, 0.0f, 0.0f, true);
    }

    /**
     * Both checks compare against the exact constants, so NORMAL makes both of them false.
     */
    public boolean immune() { return status == IMMUNE; }

    public boolean exposed() { return status == EXPOSED; }

    @Override
    public Type<GuardianBarPayload> type() {
        return TYPE;
    }
}
