/*
 * Computes packed 0xRRGGBB colours for an energy core from its fill fraction and tier. charge
 * follows a fixed three-stop ramp, while at blends a custom colour from 55% brightness up to a
 * version lightened 20% toward white. Both results pass through topBurn, which changes the colour
 * only for tier 8 near full fill.
 */
package net.calvolor.draconicnext.common.block;

public final class EnergyCoreColour {
    private EnergyCoreColour() {}

    public static int charge(float fill, int tier) {
        float clamped = Math.clamp(fill, 0.0F, 1.0F);
        float r, g, b;
        // Each half of the fill range is stretched to 0..1. For example, fill 0.25 gives mix 0.5
        // and red lerp(0.45, 0.95, 0.5) = 0.7.
        if (clamped < 0.5F) {
            float mix = clamped * 2.0F; r = lerp(0.45F, 0.95F, mix); g = lerp(0.17F, 0.24F, mix); b = lerp(1.0F, 0.62F, mix);
        } else {
            float mix = clamped * 2.0F - 1.0F; r = lerp(0.95F, 1.0F, mix); g = lerp(0.24F, 0.62F, mix); b = lerp(0.62F, 0.16F, mix);
        }
        return topBurn(r, g, b, clamped, tier, 0.7F);
    }

    public static int at(float fill, int tier, int custom) {
        // A negative custom value means no custom colour, so the charge ramp is used instead.
        if (custom < 0) return charge(fill, tier);
        float clamped = Math.clamp(fill, 0.0F, 1.0F);
        float customR = ((custom >> 16) & 0xFF) / 255.0F;
        float customG = ((custom >> 8) & 0xFF) / 255.0F;
        float customB = (custom & 0xFF) / 255.0F;
        return topBurn(
                lerp(customR * 0.55F, lerp(customR, 1.0F, 0.2F), clamped),
                lerp(customG * 0.55F, lerp(customG, 1.0F, 0.2F), clamped),
                lerp(customB * 0.55F, lerp(customB, 1.0F, 0.2F), clamped),
                clamped, tier, 0.5F
        );
    }

    private static int topBurn(float r, float g, float b, float fill, int tier, float strength) {
        if (tier == 8) {
            // glow is 0 up to fill 0.55 and 1 at fill 1.0, eased by smoothstep. For example, fill
            // 0.775 gives 0.5, smoothstep 0.5, and 0.35 after a strength of 0.7.
            float glow = Math.clamp((fill - 0.55F) / 0.45F, 0.0F, 1.0F);
            glow = glow * glow * (3.0F - 2.0F * glow) * strength;
            r = lerp(r, 1.0F, glow); g = lerp(g, 0.92F, glow); b = lerp(b, 0.66F, glow);
        }
        // Channels are rounded and packed without an alpha byte.
        return (Math.round(r * 255.0F) << 16) | (Math.round(g * 255.0F) << 8) | Math.round(b * 255.0F);
    }

    private static float lerp(float from, float to, float t) { return from + (to - from) * t; }
}
