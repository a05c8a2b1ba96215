// Stand-in for Minecraft's CommandEncoder (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

/** Records nothing: every command is dropped. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, Optional<?> clearColour) {
        return new RenderPass();
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colour, Optional<?> clearColour,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    /**
     * Copies nothing; Minecraft's encoder copies the region into destination.
     */
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
                                     int sourceX, int sourceY, int width, int height) {
    }
}
