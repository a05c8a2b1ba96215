// Stand-in for Minecraft's Gui (not served here): only what Draconic Next calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

/** The in-game GUI: holds the open screen (and a loading overlay, if any) and the boss bars. */
public class Gui {
    private final Minecraft minecraft;
    private Screen screen;
    private Overlay overlay;
    private final BossHealthOverlay bossOverlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.bossOverlay = new BossHealthOverlay(minecraft);
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen ({@code removed}) and opens the new one ({@code init} at the window size). */
    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }
}
