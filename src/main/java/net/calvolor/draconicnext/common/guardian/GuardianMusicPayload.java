package net.calvolor.draconicnext.common.guardian;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.calvolor.draconicnext.api.guardian.MusicStage;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Server to client: the guardian fight's music stage for this player. {@link MusicStage#NONE}
 * stops the fight music. An unknown stage id decodes as {@link MusicStage#NONE}.
 */
public record GuardianMusicPayload(MusicStage stage) implements CustomPacketPayload {

    public static final Type<GuardianMusicPayload> TYPE = new Type<>(DraconicNext.id("guardian_music"));

    public static final StreamCodec<RegistryFriendlyByteBuf, GuardianMusicPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeVarInt(payload.stage.ordinal()),
            buf -> new GuardianMusicPayload(MusicStage.byId(buf.readVarInt())));

    public GuardianMusicPayload {
        if (stage == null) {
            stage = MusicStage.NONE;
        }
    }

    @Override
    public Type<GuardianMusicPayload> type() {
        return TYPE;
    }
}
