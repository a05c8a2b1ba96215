// Stand-in for Minecraft's QuadParticleRenderState (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.particle.SingleQuadParticle;

/** Quad particles extracted for a frame; only counted, nothing is drawn. */
public class QuadParticleRenderState {
    private int quads;

    public void add(SingleQuadParticle.Layer layer, float x, float y, float z, float xRot, float yRot, float zRot,
                    float wRot, float scale, float u0, float u1, float v0, float v1, float red, float green, float blue,
                    float alpha, int lightCoords) {
        quads++;
    }

    public int quadCount() {
        return quads;
    }

    public void clear() {
        quads = 0;
    }
}
