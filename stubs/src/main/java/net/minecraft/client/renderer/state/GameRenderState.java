// Stand-in for Minecraft's GameRenderState (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** What the game renderer extracted for a frame. */
public class GameRenderState {
    public final GuiRenderState guiRenderState = new GuiRenderState();
}
