// Stand-in for Minecraft's NarrationElementOutput (not served here): only what Draconic Next calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what a widget says about itself. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
