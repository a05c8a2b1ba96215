// Stand-in for Minecraft's GpuFormat (not served here): only what Draconic Next calls.
package com.mojang.blaze3d;

public enum GpuFormat {
    R32_FLOAT,
    RG32_FLOAT,
    RGB32_FLOAT,
    RGBA32_FLOAT,
    RGBA8_UNORM,
    RGBA8_SNORM,
    DEPTH32_FLOAT
}
