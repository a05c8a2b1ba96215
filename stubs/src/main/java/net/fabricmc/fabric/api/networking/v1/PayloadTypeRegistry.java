// Stand-in for Fabric's PayloadTypeRegistry (not served here): the payload types of each direction with their stream codecs.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");

    private final String name;
    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<B, ?>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    /** Payloads a client sends to the server. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    /** Payloads the server sends to a client. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        var entry = new CustomPacketPayload.TypeAndCodec<>(type, (StreamCodec<B, T>) codec);
        if (types.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered for " + name);
        }
        return entry;
    }

    /** The registered type and codec for id, or null. */
    public CustomPacketPayload.TypeAndCodec<B, ?> get(Identifier id) {
        return types.get(id);
    }

    /**
     * Stand-in plumbing for the in-process networking: writes the payload through its registered codec into a fresh
     * buffer and reads it back, as the other side of a connection would. Unregistered types are an error.
     */
    @SuppressWarnings("unchecked")
    <T extends CustomPacketPayload> T transmit(T payload, RegistryAccess registryAccess) {
        Identifier id = payload.type().id();
        var entry = types.get(id);
        if (entry == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered for " + name);
        }
        StreamCodec<B, T> codec = (StreamCodec<B, T>) entry.codec();
        B buf = (B) new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }

    /** transmit for the networking classes of other packages (the client side). */
    public static <T extends CustomPacketPayload> T transmitServerbound(T payload, RegistryAccess registryAccess) {
        return SERVERBOUND_PLAY.transmit(payload, registryAccess);
    }
}
