// Stand-in for Minecraft's RenderTargetDescriptor (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.resource;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import org.joml.Vector4fc;

public record RenderTargetDescriptor(int width, int height, boolean useDepth, Vector4fc clearColor, GpuFormat format) {
    public RenderTarget allocate() {
        return new RenderTarget(width, height, useDepth);
    }
}
