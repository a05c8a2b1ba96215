// Stand-in for Minecraft's RenderTarget (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A render target with a size and no GPU textures (the getters return null). */
public class RenderTarget {
    public int width;
    public int height;
    public final boolean useDepth;

    public RenderTarget(int width, int height, boolean useDepth) {
        this.width = width;
        this.height = height;
        this.useDepth = useDepth;
    }

    public GpuTexture getColorTexture() {
        return null;
    }

    public GpuTextureView getColorTextureView() {
        return null;
    }

    public GpuTexture getDepthTexture() {
        return null;
    }

    public GpuTextureView getDepthTextureView() {
        return null;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
