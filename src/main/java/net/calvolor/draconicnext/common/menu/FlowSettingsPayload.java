/*
 * Carries a client request to set a flow gate's low and high limits and its response mode, encoded
 * as a varint menu id, two longs and a varint response ordinal. On the server, handle checks the
 * ordinal and that the sender still has the matching MachineMenu open, then passes the remaining
 * permission checks and the write to MachineMenu.configureFlow.
 */
package net.calvolor.draconicnext.common.menu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * The client asking to change a flow gate's limits and response.
 */
public record FlowSettingsPayload(int menuId, long low, long high, int response) implements CustomPacketPayload {

    public static final Type<FlowSettingsPayload> TYPE = new Type<>(DraconicNext.id("flow_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FlowSettingsPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The write order here must match the read order in the decoder below, field for
                // field.
                buffer.writeVarInt(payload.menuId);
                buffer.writeLong(payload.low);
                buffer.writeLong(payload.high);
                buffer.writeVarInt(payload.response);
            },
            buffer -> new FlowSettingsPayload(buffer.readVarInt(), buffer.readLong(), buffer.readLong(), buffer.readVarInt()));

    @Override
    public Type<FlowSettingsPayload> type() {
        return TYPE;
    }

    public void handle(ServerPlayer player) {
        FlowGateController.Response[] responses = FlowGateController.Response.values();
        // An out-of-range ordinal from the client is dropped before it can index the values array.
        if (response < 0 || response >= responses.length) {
            return;
        }
        // The id check stops a request built for an earlier, since-closed menu from acting on
        // whatever menu is open now.
        if (player.containerMenu instanceof MachineMenu machine && machine.containerId == menuId) {
            machine.configureFlow(player, low, high, responses[response]);
        }
    }
}
