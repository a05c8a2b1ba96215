// Stand-in for Minecraft's ServerGamePacketListenerImpl (not served here): a player's connection; the packets sent
// to the player are kept for the host (there is no client at the other end).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.List;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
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
