// Stand-in for Minecraft's FogRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

/** Works out the fog for a frame (here: no fog, far ends at the render distance). */
public class FogRenderer {
    public FogData setupFog(Camera camera, int renderDistanceInChunks, DeltaTracker deltaTracker,
                            float darkenWorldAmount, ClientLevel level) {
        FogData fog = new FogData();
        float distance = renderDistanceInChunks * 16.0F;
        fog.renderDistanceStart = distance;
        fog.renderDistanceEnd = distance;
        fog.environmentalStart = distance;
        fog.environmentalEnd = distance;
        fog.skyEnd = distance;
        fog.cloudEnd = distance;
        return fog;
    }
}
