/*
 * Carries a link id from client to server and, on the server, answers with a BoundLinkInfoPayload
 * that says where the holder of that link is. The handler first checks that the asking player has
 * a non-player link in their inventory whose partner id is the queried id; if not, it sends
 * nothing. It then looks the id up in BoundLinkData. No holder gives an unknown reply. A player
 * holder is reported only if that player is online and still carries the link. Any other holder is
 * reported as a block, with its dimension and position.
 */
package net.calvolor.draconicnext.common.transport;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Client-to-server request for the location of the far end of a bound link.
 */
public record BoundLinkQueryPayload(String linkId) implements CustomPacketPayload {

    public static final Type<BoundLinkQueryPayload> TYPE =
            new Type<>(DraconicNext.id("bound_link_query"));

    /**
     * Decodes a UTF-8 string of at most 80 characters, the same bound the reply uses for its link
     * id, and wraps it in the record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BoundLinkQueryPayload> STREAM_CODEC =
            ByteBufCodecs.stringUtf8(80)
                    .map(BoundLinkQueryPayload::new, BoundLinkQueryPayload::linkId)
                    .cast();

    @Override
    public Type<BoundLinkQueryPayload> type() {
        return TYPE;
    }

    /**
     * Answers only if the asking player carries a non-player link whose partner
     * is the queried link.
     */
    public static void handle(BoundLinkQueryPayload payload, ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        boolean asked = false;
        // The loop ends at the first slot that allows the query; slots whose link is null are
        // skipped.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && !asked; slot++) {
            BoundLink link = BoundDislocatorItem.link(player.getInventory().getItem(slot));
            asked = link != null && !link.isPlayer() && link.partnerId().equals(payload.linkId);
        }
        if (!asked) {
            return;
        }

        // A link id unknown to the saved data gives the unknown reply rather than no reply.
        BoundLinkData.Holder holder = BoundLinkData.get(server).get(payload.linkId);
        BoundLinkInfoPayload reply;
        if (holder == null) {
            reply = BoundLinkInfoPayload.unknown(payload.linkId);
        } else if (holder.player().isPresent()) {
            // A far carrier must be online and still hold the link for their end.
            ServerPlayer carrier = server.getPlayerList().getPlayer(holder.player().get());
            reply = carrier == null || !BoundDislocatorItem.carries(carrier, payload.linkId)
                    ? BoundLinkInfoPayload.unknown(payload.linkId)
                    : new BoundLinkInfoPayload(payload.linkId, BoundLinkInfoPayload.PLAYER,
                            holder.dimension().identifier().toString(), holder.pos());
        } else {
            // A holder with no player is taken to be a block and is reported without any further
            // check.
            reply = new BoundLinkInfoPayload(payload.linkId, BoundLinkInfoPayload.BLOCK,
                    holder.dimension().identifier().toString(), holder.pos());
        }
        DraconicNext.platform().sendToPlayer(player, reply);
    }
}
