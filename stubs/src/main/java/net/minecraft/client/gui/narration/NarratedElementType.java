// Stand-in for Minecraft's NarratedElementType (not served here): only what Draconic Next calls.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
