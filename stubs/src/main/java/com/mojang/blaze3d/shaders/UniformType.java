// Stand-in for Minecraft's UniformType (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.shaders;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER
}
