// Stand-in for Minecraft's PrimitiveTopology (not served here): only what Draconic Next calls.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    LINES,
    TRIANGLES,
    TRIANGLE_STRIP,
    QUADS
}
