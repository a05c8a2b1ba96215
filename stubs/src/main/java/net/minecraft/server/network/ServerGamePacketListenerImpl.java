// Stand-in for Minecraft's ServerGamePacketListenerImpl (not served here): a player's connection; the packets sent
// to the player go to the local client at the other end, if any, and (but for block and boss bar updates) are kept.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    /** Stand-in host: the local client at the other end (it gets each packet sent), or null. */
    public Consumer<Packet<?>> client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (client != null) client.accept(packet);
        if (packet instanceof ClientboundBlockUpdatePacket || packet instanceof ClientboundBlockEntityDataPacket
                || packet instanceof ClientboundBossEventPacket) return;
        synchronized (sent) {
            sent.add(packet);
            if (sent.size() > 1024) sent.remove(0);
        }
    }

    /** The packets sent so far (a copy). */
    public List<Packet<?>> sentPackets() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }

    public MinecraftServer getServer() {
        return server;
    }
}
