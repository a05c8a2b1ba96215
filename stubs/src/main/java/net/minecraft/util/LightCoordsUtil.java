// Stand-in for Minecraft's LightCoordsUtil (not served here): only what Draconic Next calls.
package net.minecraft.util;

// Packed light: block light in bits 4-7, sky light in bits 20-23.
public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static int block(int packed) { return packed >>> 4 & 0xF; }

    public static int sky(int packed) { return packed >>> 20 & 0xF; }

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
}
