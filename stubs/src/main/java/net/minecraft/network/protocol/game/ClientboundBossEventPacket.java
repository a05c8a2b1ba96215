// Stand-in for Minecraft's ClientboundBossEventPacket (not served here): a boss bar as its players' clients see it
// (name, progress, colour, style), or its removal (event null). Sent by ServerBossEvent.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

import java.util.UUID;

public record ClientboundBossEventPacket(UUID id, BossEvent event) implements Packet<Object> {
    /** The bar as it is now (added, or changed). */
    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        // Unlike Minecraft's add packet, this copy keeps no darken-screen or play-music flag.
        BossEvent copy = new BossEvent(event.getId(), event.getName(), event.getColor(), event.getOverlay()) {
        };
        copy.setProgress(event.getProgress());
        copy.setCreateWorldFog(event.shouldCreateWorldFog());
        return new ClientboundBossEventPacket(event.getId(), copy);
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, null);
    }
}
