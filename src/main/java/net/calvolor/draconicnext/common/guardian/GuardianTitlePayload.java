package net.calvolor.draconicnext.common.guardian;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Server to client: a title card. Both lines are translation keys, formatted with {@code arg};
 * an empty key leaves that line out. The card fades in over {@code fadeIn} ticks, holds for
 * {@code hold} ticks and fades out over {@code fadeOut} ticks.
 */
public record GuardianTitlePayload(
        String titleKey,
        String subtitleKey,
        int arg,
        int fadeIn,
        int hold,
        int fadeOut) implements CustomPacketPayload {

    /** Longest translation key accepted on either line. */
    private static final int MAX_KEY_LENGTH = 256;

    public static final Type<GuardianTitlePayload> TYPE = new Type<>(DraconicNext.id("guardian_title"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GuardianTitlePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeUtf(payload.titleKey, MAX_KEY_LENGTH);
                buf.writeUtf(payload.subtitleKey, MAX_KEY_LENGTH);
                buf.writeVarInt(payload.arg);
                buf.writeVarInt(payload.fadeIn);
                buf.writeVarInt(payload.hold);
                buf.writeVarInt(payload.fadeOut);
            },
            buf -> new GuardianTitlePayload(
                    buf.readUtf(MAX_KEY_LENGTH),
                    buf.readUtf(MAX_KEY_LENGTH),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt()));

    public GuardianTitlePayload {
        titleKey = titleKey == null ? "" : titleKey;
        subtitleKey = subtitleKey == null ? "" : subtitleKey;
        fadeIn = Math.max(0, fadeIn);
        hold = Math.max(0, hold);
        fadeOut = Math.max(0, fadeOut);
    }

    @Override
    public Type<GuardianTitlePayload> type() {
        return TYPE;
    }
}
