// Stand-in for NeoForge's NetworkRegistry (not served here): the registered play payloads of each direction, and the
// in-process connection: a payload sent is written through its stream codec into a buffer, read back, and handed to the
// other side's handler (the local client is the player set by the host's connect).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkRegistry {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }

    private static final Map<Identifier, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    private static final Map<Identifier, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static volatile java.util.function.Supplier<ServerPlayer> localPlayer = () -> null;

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        Map<Identifier, Registration<?>> map = toServer ? TO_SERVER : TO_CLIENT;
        if (map.putIfAbsent(type.id(), new Registration<>(type, codec, handler, version)) != null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        }
    }

    /** The registration of a payload id for the direction, or null. */
    public static Registration<?> get(boolean toServer, Identifier id) {
        return (toServer ? TO_SERVER : TO_CLIENT).get(id);
    }

    /** Stand-in host: where to find the server player that the local client is in game as (null: none). */
    public static void connect(java.util.function.Supplier<ServerPlayer> player) {
        localPlayer = player;
    }

    /** Sends a payload from the server to the player: handled only if the player is the local client. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = transmit(TO_CLIENT, payload, player);
        if (player != localPlayer.get()) return;
        handle(TO_CLIENT, decoded, new Context(() -> Minecraft.getInstance().player, Minecraft.getInstance()::execute));
    }

    /** Sends a payload from the local client to the server. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer player = localPlayer.get();
        if (player == null) throw new IllegalStateException("Not connected to a server: cannot send " + payload.type().id());
        CustomPacketPayload decoded = transmit(TO_SERVER, payload, player);
        handle(TO_SERVER, decoded, new Context(() -> player, player.level().getServer()::execute));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T transmit(Map<Identifier, Registration<?>> map, T payload, ServerPlayer player) {
        Registration<T> registration = (Registration<T>) map.get(payload.type().id());
        if (registration == null) throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for this direction");
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Map<Identifier, Registration<?>> map, T payload, IPayloadContext context) {
        ((Registration<T>) map.get(payload.type().id())).handler().handle(payload, context);
    }

    private record Context(java.util.function.Supplier<Player> sender, java.util.function.Consumer<Runnable> executor) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            executor.accept(() -> {
                try {
                    task.run();
                    done.complete(null);
                } catch (RuntimeException e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }

        @Override
        public Player player() {
            return sender.get();
        }
    }
}
