// Stand-in for Minecraft's FeatureRenderDispatcher (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.feature;

/** Draws the submits of a frame (here: nothing). */
public class FeatureRenderDispatcher {
    public static class PreparedFrame {
    }
}
