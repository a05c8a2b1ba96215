// Stand-in for Minecraft's FogData (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

/** The fog settings of a frame. */
public class FogData {
    public float environmentalStart;
    public float renderDistanceStart;
    public float environmentalEnd;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
    public Vector4f color = new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
}
