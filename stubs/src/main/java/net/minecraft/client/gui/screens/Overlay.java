// Stand-in for Minecraft's Overlay (not served here): only what Draconic Next calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;

/** A full-window overlay shown over everything (e.g. while loading). */
public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() {
        return true;
    }

    /**
     * Draws nothing here; vanilla leaves this abstract.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }
}
