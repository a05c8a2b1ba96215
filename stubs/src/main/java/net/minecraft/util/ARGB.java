// Stand-in for Minecraft's ARGB (not served here): only what Draconic Next calls.
package net.minecraft.util;

// Packed 0xAARRGGBB colours.
public final class ARGB {
    private ARGB() {}

    public static int alpha(int c) { return c >>> 24; }
    public static int red(int c) { return c >> 16 & 0xFF; }
    public static int green(int c) { return c >> 8 & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }

    public static int color(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    // Alpha with an RGB value.
    public static int color(int a, int rgb) {
        return (a & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    public static int color(int r, int g, int b) { return color(255, r, g, b); }

    public static float alphaFloat(int c) { return alpha(c) / 255.0F; }
    public static float redFloat(int c) { return red(c) / 255.0F; }
    public static float greenFloat(int c) { return green(c) / 255.0F; }
    public static float blueFloat(int c) { return blue(c) / 255.0F; }

    private static int as8Bit(float v) { return Mth.floor(Mth.clamp(v, 0.0F, 1.0F) * 255.0F); }

    public static int colorFromFloat(float a, float r, float g, float b) {
        return color(as8Bit(a), as8Bit(r), as8Bit(g), as8Bit(b));
    }

    public static int opaque(int c) { return c | 0xFF000000; }
}
