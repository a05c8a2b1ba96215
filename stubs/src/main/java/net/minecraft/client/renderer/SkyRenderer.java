// Stand-in for Minecraft's SkyRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;

/** Extracts the sky state; draws nothing. */
public class SkyRenderer {
    public void extractRenderState(ClientLevel level, float partialTicks, Camera camera, SkyRenderState state) {
        state.skyColor = 0xFF78A7FF;
        state.sunriseAndSunsetColor = 0;
        state.starBrightness = 0.0F;
    }
}
