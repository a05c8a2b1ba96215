/*
 * Keeps two lists of custom network payloads, each entry pairing a payload type, its stream codec
 * and a handler. Server-bound handlers receive the payload and the sending ServerPlayer, and
 * client-bound handlers receive only the payload. A fixed set of entries seeds private mutable
 * lists, and serverbound and clientbound append more. The public constants are read-only views
 * over those same lists, so appended entries also appear through them.
 */
package net.calvolor.draconicnext.common.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.calvolor.draconicnext.common.item.MagnetTogglePayload;
import net.calvolor.draconicnext.common.menu.FlowSettingsPayload;
import net.calvolor.draconicnext.common.particle.ParticleSettingsPayload;
import net.calvolor.draconicnext.common.recipe.FusionRecipesPayload;

public final class DEPayloads {
    /**
     * Entry for a payload a client sends to the server; the handler gets the decoded payload and
     * the player who sent it.
     */
    public record Serverbound<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler
    ) {
    }

    /**
     * Entry for a payload the server sends to clients; the handler gets only the decoded payload.
     */
    public record Clientbound<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec,
            Consumer<T> handler
    ) {
    }

    /**
     * List.of is immutable, so it is copied into an ArrayList; without the copy, serverbound would
     * throw on add.
     */
    private static final List<Serverbound<?>> SERVER = new ArrayList<>(List.of(
            new Serverbound<>(
                    ParticleSettingsPayload.TYPE,
                    ParticleSettingsPayload.STREAM_CODEC,
                    ParticleSettingsPayload::handle
            ),
            new Serverbound<>(
                    FlowSettingsPayload.TYPE,
                    FlowSettingsPayload.STREAM_CODEC,
                    FlowSettingsPayload::handle
            ),
            new Serverbound<>(
                    MagnetTogglePayload.TYPE,
                    MagnetTogglePayload.STREAM_CODEC,
                    MagnetTogglePayload::handle
            )
    ));
    private static final List<Clientbound<?>> CLIENT = new ArrayList<>(List.of(
            new Clientbound<>(
                    FusionRecipesPayload.TYPE,
                    FusionRecipesPayload.STREAM_CODEC,
                    FusionRecipesPayload::handle
            )
    ));
    /**
     * Collections.unmodifiableList wraps without copying, so callers cannot add through these
     * lists but do see later additions.
     */
    public static final List<Serverbound<?>> SERVERBOUND = Collections.unmodifiableList(SERVER);
    public static final List<Clientbound<?>> CLIENTBOUND = Collections.unmodifiableList(CLIENT);

    /**
     * Appends with no check for duplicates, so registering the same type twice leaves two entries.
     */
    public static <T extends CustomPacketPayload> void serverbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec,
            BiConsumer<T, ServerPlayer> handler
    ) {
        SERVER.add(new Serverbound<>(type, codec, handler));
    }

    public static <T extends CustomPacketPayload> void clientbound(
            CustomPacketPayload.Type<T> type,
            StreamCodec<RegistryFriendlyByteBuf, T> codec,
            Consumer<T> handler
    ) {
        CLIENT.add(new Clientbound<>(type, codec, handler));
    }

    private DEPayloads() {
    }
}
