/*
 * Adjusts the sky render state and the fog colour from ReactorCollapse.sky, and leaves both
 * untouched when it returns null. Both share shift: the sky uses full strength and the fog uses
 * 0.8, so the fog moves less toward the collapse light.
 */
package net.calvolor.draconicnext.common.reactor.client;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Vector4f;

/** Recolours the sky and fog while the reactor collapse is running. */
public final class ReactorCollapseSky {

    private ReactorCollapseSky() {}

    /** Tints the sky colour, dims the stars and fades the sunrise band by the collapse tint
     *  and flash. */
    public static void sky(SkyRenderState state, float partialTick) {
        ReactorCollapse.Sky sky = ReactorCollapse.sky(partialTick);
        if (sky == null) return;

        int colour = state.skyColor;
        float[] rgb = shift(ARGB.redFloat(colour), ARGB.greenFloat(colour), ARGB.blueFloat(colour),
                sky, 1.0F);
        state.skyColor = ARGB.colorFromFloat(ARGB.alphaFloat(colour), rgb[0], rgb[1], rgb[2]);
        // Example: starDim 0.25 keeps 75% of the star brightness.
        state.starBrightness *= 1.0F - sky.starDim();

        int sunrise = state.sunriseAndSunsetColor;
        // Example: tint 0.3 and flash 0.7 give keep 0.3, so alpha 255 becomes round(76.5) = 77;
        // the clamp covers tint or flash above 1.
        float keep = 1.0F - Math.max(sky.tint(), sky.flash());
        state.sunriseAndSunsetColor = ARGB.color(
                Math.round(ARGB.alpha(sunrise) * Mth.clamp(keep, 0.0F, 1.0F)), sunrise & 0xFFFFFF);
    }

    public static void fog(FogData fog, float partialTick) {
        ReactorCollapse.Sky sky = ReactorCollapse.sky(partialTick);
        if (sky == null) return;

        // fog.color is changed in place, and its alpha is kept.
        Vector4f colour = fog.color;
        float[] rgb = shift(colour.x, colour.y, colour.z, sky, 0.8F);
        colour.set(rgb[0], rgb[1], rgb[2], colour.w);
    }

    /** Shifts a colour toward the collapse light, with flicker and flash, scaled by the given
     *  strength. */
    static float[] shift(float r, float g, float b, ReactorCollapse.Sky sky, float scale) {
        // scale weakens the tint, flicker and flash together.
        float tint = sky.tint() * scale;
        float lr = sky.r(), lg = sky.g(), lb = sky.b();
        float jolt = sky.flicker() * scale;
        if (jolt > 0.0F) {
            // The parity of flicker × 997 picks the target: flicker 0.5 gives 498, which is even,
            // so magenta (1, 0.3, 1); otherwise (0.35, 1, 1).
            boolean magenta = (int) (sky.flicker() * 997.0F) % 2 == 0;
            lr = Mth.lerp(jolt * 0.6F, lr, magenta ? 1.0F : 0.35F);
            lg = Mth.lerp(jolt * 0.6F, lg, magenta ? 0.3F : 1.0F);
            lb = Mth.lerp(jolt * 0.6F, lb, 1.0F);
            // Flicker also raises the tint, capped at 1.
            tint = Math.min(1.0F, tint + jolt * 0.35F);
        }
        // The light colour darkens at low tint. Example: tint 0.5 gives light 0.775, so r becomes
        // 0.5r + 0.5 × lr × 0.775.
        float light = 0.55F + 0.45F * tint;
        r = Mth.lerp(tint, r, lr * light);
        g = Mth.lerp(tint, g, lg * light);
        b = Mth.lerp(tint, b, lb * light);

        // Flash is applied after the tint, pushing the result toward white.
        float flash = sky.flash() * scale;
        r = Mth.lerp(flash, r, 1.0F);
        g = Mth.lerp(flash, g, 1.0F);
        b = Mth.lerp(flash, b, 1.0F);

        return new float[] { Mth.clamp(r, 0.0F, 1.0F), Mth.clamp(g, 0.0F, 1.0F), Mth.clamp(b, 0.0F, 1.0F) };
    }
}
