// Stand-in for Fabric's ClientPlayNetworking (not served here): the client's payload receivers, and sending to the
// server, which hands the payload through its codec to the server side in this process (ServerPlayNetworking).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    // The local client and the server player it plays as; set by the stand-in host (connect), null when not in game.
    private static volatile Minecraft client;
    private static volatile ServerPlayer player;

    private ClientPlayNetworking() {
    }

    /** False (and nothing changes) if a receiver for the type is already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The ids of the payload types that have a global receiver. */
    public static java.util.Set<Identifier> getGlobalReceivers() {
        return java.util.Set.copyOf(RECEIVERS.keySet());
    }

    /** Encodes the payload with its serverbound codec and hands the decoded copy to the server's receiver. */
    public static void send(CustomPacketPayload payload) {
        ServerPlayer self = player;
        if (self == null) {
            throw new IllegalStateException("Not connected to a server: cannot send " + payload.type().id());
        }
        CustomPacketPayload decoded = PayloadTypeRegistry.transmitServerbound(payload, self.level().registryAccess());
        ServerPlayNetworking.deliver(self, decoded);
    }

    /** Stand-in host: the local client is now in game as the given server player. */
    public static void connect(Minecraft localClient, ServerPlayer serverPlayer) {
        client = localClient;
        player = serverPlayer;
    }

    /** Stand-in plumbing: the server player the local client plays as, or null when not in game. */
    public static ServerPlayer connectedPlayer() {
        return player;
    }

    /** Stand-in host: the local client left the game. */
    public static void disconnect() {
        client = null;
        player = null;
    }

    /**
     * Stand-in plumbing: a payload (already through its clientbound codec) sent to target. Handled only when target is
     * the player the local client plays as; false when nobody received it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean deliver(ServerPlayer target, T payload) {
        Minecraft local = client;
        if (target == null || target != player) {
            return false;
        }
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, () -> local);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
