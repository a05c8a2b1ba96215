// Stand-in for Minecraft's GpuTexture (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

/** A texture that holds no pixels; only its size and format are kept. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() {
        return label;
    }

    public GpuFormat getFormat() {
        return format;
    }

    public int getWidth(int mip) {
        return width >> mip;
    }

    public int getHeight(int mip) {
        return height >> mip;
    }

    @Override
    public void close() {
    }
}
