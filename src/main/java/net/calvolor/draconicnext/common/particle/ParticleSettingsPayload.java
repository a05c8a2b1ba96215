/*
 * Carries a block position and new particle settings from a client to the server. The position
 * goes on the wire first, followed by the settings in their stream form. handle applies the
 * settings to the open menu's machine only when every permission and identity check passes, and
 * otherwise drops the request with no reply.
 */
package net.calvolor.draconicnext.common.particle;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.calvolor.draconicnext.api.machine.ParticleSettings;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.menu.ParticleMenu;

public record ParticleSettingsPayload(BlockPos position, ParticleSettings settings)
        implements CustomPacketPayload {
    public static final Type<ParticleSettingsPayload> TYPE
            = new Type<>(DraconicNext.id("particle_settings"));
    /**
     * Field order must match between decode and encode: block position first, then settings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ParticleSettingsPayload> STREAM_CODEC
            = new StreamCodec<>() {
        @Override
        public ParticleSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
            return new ParticleSettingsPayload(
                    buffer.readBlockPos(), ParticleSettingsCodec.STREAM_CODEC.decode(buffer)
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ParticleSettingsPayload payload) {
            buffer.writeBlockPos(payload.position);
            ParticleSettingsCodec.STREAM_CODEC.encode(buffer, payload.settings);
        }
    };

    @Override
    public Type<ParticleSettingsPayload> type() {
        return TYPE;
    }

    public void handle(ServerPlayer player) {
        // Short-circuit order lets getBlockPos run only after the null check on the machine. The
        // position comparison means a payload can only configure the machine behind the menu the
        // player actually has open. Build and interaction permissions are checked at that
        // position.
        if (!(player.containerMenu instanceof ParticleMenu menu)
                || menu.machine() == null || !menu.stillValid(player) || !menu.machine()
                .getBlockPos()
                .equals(position) || !player.mayBuild() || !player.level().mayInteract(player, position)) {
            return;
        }
        menu.machine().configure(settings);
    }
}
