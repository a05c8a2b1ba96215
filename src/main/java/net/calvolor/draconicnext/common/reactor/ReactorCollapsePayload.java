/*
 * Carries a collapsing reactor's countdown state from the server to nearby clients. broadcast
 * builds one payload from the dimension, position, remaining ticks, core diameter, blast radius
 * and the configured sky radius, and sends it to each player inside that radius. STREAM_CODEC
 * writes the fields in a fixed order that the reader must match. It clamps negative counts to zero
 * when writing and bounds the core diameter to 0..64 when reading.
 */
package net.calvolor.draconicnext.common.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;

/** Client-bound state of a collapsing reactor. */
public record ReactorCollapsePayload(
        Identifier dimension,
        BlockPos pos,
        int ticksLeft,
        float coreDiameter,
        int blastRadius,
        int skyRadius,
        boolean detonated
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ReactorCollapsePayload> TYPE =
            new CustomPacketPayload.Type<>(DraconicNext.id("reactor_collapse"));

    /**
     * The varint fields are clamped at 0 before writing, so negative values never go on the wire.
     * The reader takes them back unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReactorCollapsePayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeIdentifier(payload.dimension);
                buf.writeBlockPos(payload.pos);
                buf.writeVarInt(Math.max(0, payload.ticksLeft));
                buf.writeFloat(payload.coreDiameter);
                buf.writeVarInt(Math.max(0, payload.blastRadius));
                buf.writeVarInt(Math.max(0, payload.skyRadius));
                buf.writeBoolean(payload.detonated);
            },
            buf -> new ReactorCollapsePayload(
                    buf.readIdentifier(),
                    buf.readBlockPos(),
                    buf.readVarInt(),
                    sane(buf.readFloat(), 0.0f, 64.0f),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readBoolean()
            )
    );

    /** Length of a collapse in ticks. */
    public static final int COLLAPSE_TICKS = 400;
    static final int LEAD_TICKS = 20;
    static final int INTERVAL = 10;

    @Override
    public CustomPacketPayload.Type<ReactorCollapsePayload> type() {
        return TYPE;
    }

    private static float sane(float value, float min, float max) {
        // NaN or infinite diameters become the minimum, 0, instead of being clamped; a diameter of
        // 100 becomes 64.
        return Float.isFinite(value) ? Math.clamp(value, min, max) : min;
    }

    /** Sends one collapse snapshot to every player within the configured sky radius. */
    static void broadcast(
            ServerLevel level,
            BlockPos pos,
            int ticksLeft,
            double coreDiameter,
            int blastRadius,
            boolean detonated
    ) {
        int radius = DraconicNext.config().tweaks().reactorCollapseSkyRadius();
        // A sky radius of zero or less turns broadcasting off.
        if (radius <= 0) {
            return;
        }
        // One payload object is built and sent to every recipient.
        ReactorCollapsePayload payload = new ReactorCollapsePayload(
                level.dimension().identifier(),
                pos.immutable(),
                ticksLeft,
                (float) coreDiameter,
                blastRadius,
                radius,
                detonated
        );
        Vec3 centre = Vec3.atCenterOf(pos);
        // Squared distances avoid a square root: radius 256 gives a limit of 65536, measured from
        // the block centre.
        double limit = (double) radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(centre) <= limit) {
                DraconicNext.platform().sendToPlayer(player, payload);
            }
        }
    }
}
