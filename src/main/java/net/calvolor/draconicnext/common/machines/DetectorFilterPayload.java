/*
 * Network payload that carries a menu id and a list of names. On handling, the server applies the
 * names to the player's open detector menu only when its container id matches, so a payload for a
 * menu that has since closed or changed is dropped.
 */
package net.calvolor.draconicnext.common.machines;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.calvolor.draconicnext.common.DraconicNext;

/** Replaces the name filter of the player's open detector menu. */
public record DetectorFilterPayload(int menuId, List<String> names) implements CustomPacketPayload {
    public static final Type<DetectorFilterPayload> TYPE = new Type<>(DraconicNext.id("detector_filter"));
    /**
     * Each name is capped at MAX_NAME_LENGTH and the list at MAX_NAMES entries by the codec
     * itself.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DetectorFilterPayload> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, DetectorFilterPayload::menuId,
                    ByteBufCodecs.stringUtf8(DetectorSettings.MAX_NAME_LENGTH).apply(ByteBufCodecs.list(DetectorSettings.MAX_NAMES)),
                    DetectorFilterPayload::names, DetectorFilterPayload::new);
    @Override public Type<DetectorFilterPayload> type() { return TYPE; }
    public void handle(ServerPlayer player) {
        if (player.containerMenu instanceof DetectorMenu menu && menu.containerId == menuId) menu.setNames(player, names);
    }
}
