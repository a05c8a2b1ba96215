// Stand-in for Minecraft's BossHealthOverlay (not served here): only what Draconic Next's mixins name.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/** The boss bars across the top of the screen: each bar, its name centred above it (drawing nothing here). */
public class BossHealthOverlay {
    private final Minecraft minecraft;
    private final Map<UUID, BossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics) {
        int width = graphics.guiWidth();
        int y = 12;
        for (BossEvent event : events.values()) {
            extractBar(graphics, width / 2 - 91, y, event);
            Component name = event.getName();
            graphics.text(minecraft.font, name, width / 2 - minecraft.font.width(name) / 2, y - 9, -1);
            y += 19;
            if (y >= graphics.guiHeight() / 3) break;
        }
    }

    /** A boss event from the server: the bar is added or replaced, or removed. */
    public void update(ClientboundBossEventPacket packet) {
        if (packet.event() == null) events.remove(packet.id());
        else events.put(packet.id(), packet.event());
    }

    /** The bars shown (a copy). */
    public java.util.List<BossEvent> events() {
        return java.util.List.copyOf(events.values());
    }

    /**
     * Draws no bar, unlike the game, which draws its background and progress sprites.
     */
    private void extractBar(GuiGraphicsExtractor graphics, int x, int y, BossEvent event) {
    }
}
