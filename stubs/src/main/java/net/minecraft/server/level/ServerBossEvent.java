// Stand-in for Minecraft's ServerBossEvent (not served here): a boss bar and the players who see it; their clients are
// sent the bar when it shows to them and each time it changes, and its removal when it stops showing.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) send(player, ClientboundBossEventPacket.createAddPacket(this));
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) send(player, ClientboundBossEventPacket.createRemovePacket(getId()));
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : Set.copyOf(players)) removePlayer(player);
    }

    private static void send(ServerPlayer player, ClientboundBossEventPacket packet) {
        // A player without a connection is skipped here, while Minecraft sends to the player's
        // connection without checking it.
        if (player.connection != null) player.connection.send(packet);
    }

    private void changed() {
        // Every change resends the whole bar as an add packet; Minecraft sends only an update
        // packet for the changed name, progress or style.
        if (visible) players.forEach(player -> send(player, ClientboundBossEventPacket.createAddPacket(this)));
    }

    @Override
    public void setName(Component name) {
        super.setName(name);
        changed();
    }

    @Override
    public void setProgress(float progress) {
        if (progress == this.progress) return;
        super.setProgress(progress);
        changed();
    }

    @Override
    public void setColor(BossBarColor color) {
        if (color == this.color) return;
        super.setColor(color);
        changed();
    }

    @Override
    public void setOverlay(BossBarOverlay overlay) {
        super.setOverlay(overlay);
        changed();
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        players.forEach(player -> send(player, visible ? ClientboundBossEventPacket.createAddPacket(this)
                : ClientboundBossEventPacket.createRemovePacket(getId())));
    }
}
