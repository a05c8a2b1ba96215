// Stand-in for Minecraft's MouseHandler (not served here): only what Draconic Next calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

/** Mouse input: the pointer position (in GUI units) and scrolling, handed to the open screen. */
public class MouseHandler {
    private double xpos;
    private double ypos;
    private double accumulatedScroll;

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        // Unlike the game, the window is not checked and the offsets are not scaled.
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) {
            screen.mouseScrolled(xpos, ypos, xOffset, yOffset);
        } else {
            accumulatedScroll += yOffset;
        }
    }

    /** Scrolling done outside screens (which would turn the hotbar). */
    public double accumulatedScroll() {
        return accumulatedScroll;
    }
}
