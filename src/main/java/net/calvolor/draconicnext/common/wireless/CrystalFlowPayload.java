/*
 * Carries one snapshot of a crystal's flows from server to client. It holds the menu's container
 * id, the crystal position, wireless and input-mode flags, and parallel lists. The lists are link
 * positions with their flows, and receiver positions with their sides and flows. The stream codec
 * writes the fields in a fixed order, and the decoder must read them back in that same order.
 */
package net.calvolor.draconicnext.common.wireless;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.calvolor.draconicnext.common.DraconicNext;

/** Live link and receiver flow snapshot sent to a player viewing a crystal menu. */
public record CrystalFlowPayload(int containerId, BlockPos pos, boolean wireless, boolean inputMode,
                                 List<BlockPos> links, List<Long> linkFlows,
                                 List<BlockPos> receivers, List<Integer> receiverSides,
                                 List<Long> receiverFlows) implements CustomPacketPayload {
    /**
     * Placeholder snapshot with container id -1 and all lists empty, used before real data arrives
     * or when no crystal is found.
     */
    public static final CrystalFlowPayload EMPTY = new CrystalFlowPayload(-1, BlockPos.ZERO,
            false, false, List.of(), List.of(), List.of(), List.of(), List.of());

    /**
     * Every list codec is built with this limit, so a list over 256 entries fails to encode or
     * decode.
     */
    private static final int MAX = 256;
    private static final StreamCodec<ByteBuf, List<BlockPos>> POSITIONS =
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX));
    /**
     * Flows and sides use variable-length encoding, so small values take fewer bytes.
     */
    private static final StreamCodec<ByteBuf, List<Long>> FLOWS =
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(MAX));
    private static final StreamCodec<ByteBuf, List<Integer>> SIDES =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX));

    public static final Type<CrystalFlowPayload> TYPE = new Type<>(DraconicNext.id("crystal_flows"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CrystalFlowPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.containerId);
                buffer.writeBlockPos(payload.pos);
                buffer.writeBoolean(payload.wireless);
                buffer.writeBoolean(payload.inputMode);
                // Each list is encoded on its own. The pairing by index, such as links with
                // linkFlows, holds only if the sender built the lists in step.
                POSITIONS.encode(buffer, payload.links);
                FLOWS.encode(buffer, payload.linkFlows);
                POSITIONS.encode(buffer, payload.receivers);
                SIDES.encode(buffer, payload.receiverSides);
                FLOWS.encode(buffer, payload.receiverFlows);
            },
            buffer -> new CrystalFlowPayload(buffer.readVarInt(), buffer.readBlockPos(), buffer.readBoolean(),
                    buffer.readBoolean(), POSITIONS.decode(buffer), FLOWS.decode(buffer),
                    POSITIONS.decode(buffer), SIDES.decode(buffer), FLOWS.decode(buffer)));

    @Override
    public Type<CrystalFlowPayload> type() {
        return TYPE;
    }
}
