// Stand-in for Minecraft's AbstractTexture (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A texture with no GPU side (its view is null). */
public abstract class AbstractTexture implements AutoCloseable {
    private final GpuSampler sampler = new GpuSampler(FilterMode.NEAREST);

    public GpuTextureView getTextureView() {
        return null;
    }

    public GpuSampler getSampler() {
        return sampler;
    }

    @Override
    public void close() {
    }
}
