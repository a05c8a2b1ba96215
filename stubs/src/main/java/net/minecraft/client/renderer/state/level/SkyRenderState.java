// Stand-in for Minecraft's SkyRenderState (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.state.level;

/** The sky as extracted for a frame. */
public class SkyRenderState {
    public int skyColor;
    public int sunriseAndSunsetColor;
    public float sunAngle;
    public float moonAngle;
    public float starBrightness;
    public float rainBrightness;
}
