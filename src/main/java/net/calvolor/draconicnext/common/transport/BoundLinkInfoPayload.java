package net.calvolor.draconicnext.common.transport;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Server-to-client answer to a {@link BoundLinkQueryPayload}. Carries what kind
 * of holder has the far end of a link and, when known, its dimension and position.
 */
public record BoundLinkInfoPayload(String linkId, int kind, String dimension, BlockPos pos)
        implements CustomPacketPayload {

    /** The server cannot place the far end of the link. */
    public static final int UNKNOWN = 0;
    /** A player carries the far end; {@code dimension} and {@code pos} locate it. */
    public static final int PLAYER = 1;
    /** A block holds the far end; {@code dimension} and {@code pos} locate it. */
    public static final int BLOCK = 2;

    public static final Type<BoundLinkInfoPayload> TYPE =
            new Type<>(DraconicNext.id("bound_link_info"));

    /**
     * Field order here is the wire order. A linkId over 80 characters or a dimension over 256
     * cannot be encoded or decoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BoundLinkInfoPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(80),
                    BoundLinkInfoPayload::linkId,
                    ByteBufCodecs.VAR_INT,
                    BoundLinkInfoPayload::kind,
                    ByteBufCodecs.stringUtf8(256),
                    BoundLinkInfoPayload::dimension,
                    BlockPos.STREAM_CODEC,
                    BoundLinkInfoPayload::pos,
                    BoundLinkInfoPayload::new);

    /** An unknown link, sent when the server cannot place one of its ends. */
    static BoundLinkInfoPayload unknown(String linkId) {
        // The codec has no optional fields, so an unknown reply still sends an empty dimension and
        // the zero position. Read pos and dimension only when kind is PLAYER or BLOCK.
        return new BoundLinkInfoPayload(linkId, UNKNOWN, "", BlockPos.ZERO);
    }

    @Override
    public Type<BoundLinkInfoPayload> type() {
        return TYPE;
    }

    /** Client-side entry point for a received payload. */
    public static void handle(BoundLinkInfoPayload payload) {
        // The cache receives every reply, including UNKNOWN ones.
        BoundLinkCache.accept(payload);
    }
}
