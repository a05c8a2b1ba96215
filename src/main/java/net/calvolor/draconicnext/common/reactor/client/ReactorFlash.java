package net.calvolor.draconicnext.common.reactor.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.GuiMesh;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * The screen flash of a reactor detonation or collapse: a white burst that
 * rises, holds, then fades on the client tick.
 *
 * <p>The peak falls off with the player's distance from the site, clamped to
 * a floor. With shaders enabled the explosion overlay shader is used while
 * the flash rises and holds, and it receives the site's screen position as
 * well as the strength; otherwise, and while fading, a plain white fill is
 * drawn.
 */
public final class ReactorFlash {
    /**
     * Static holder only: one flash at a time, driven by trigger, tick and render.
     */
    private ReactorFlash() {
    }

    static final int RISE_TICKS = 12;
    static final int HOLD_TICKS = 6;
    /**
     * A collapse's flash gathers more slowly than a detonation's, with a
     * softer ceiling ({@link #GENTLE_PEAK}).
     */
    static final int GENTLE_RISE_TICKS = 20;

    /**
     * Fraction of the strength lost per tick while decaying.
     */
    static final double DECAY = 0.045;
    static final double MIN_PEAK = 0.4;
    static final double FALLOFF_BLOCKS = 700.0;
    /**
     * A collapse's flash ceiling.
     */
    static final double GENTLE_PEAK = 0.3;
    private static @Nullable BlockPos position;
    private static int age;
    /**
     * This flash's own rise span — {@link #RISE_TICKS} for a detonation,
     * {@link #GENTLE_RISE_TICKS} for a collapse.
     */
    private static int rise = RISE_TICKS;
    private static double peak;
    private static double strength;
    private static double previous;

    static void trigger(BlockPos pos) {
        position = pos;
        // A new trigger during a running flash restarts it from zero rather than stacking.
        age = 0;
        previous = 0;
        strength = 0;
        var player = Minecraft.getInstance().player;
        // With no player the distance counts as 0, giving full peak 1.0. At 350 blocks the peak is
        // 1 - 350/700 = 0.5; beyond 420 blocks the 0.4 floor holds.
        double distance = player == null ? 0.0 : Math.sqrt(player.distanceToSqr(Vec3.atCenterOf(pos)));
        peak = Math.max(MIN_PEAK, 1.0 - distance / FALLOFF_BLOCKS);
        // A collapse flashes softly and gathers longer.
        boolean gentle = ReactorCollapse.gentle();
        rise = gentle ? GENTLE_RISE_TICKS : RISE_TICKS;
        if (gentle) {
            peak = Math.min(peak, GENTLE_PEAK);
        }
    }

    static void tick() {
        if (position == null || Minecraft.getInstance().isPaused()) return;
        // Leaving the world ends the flash, so it cannot carry into the next level.
        if (Minecraft.getInstance().level == null) {
            position = null;
            return;
        }
        age++;
        // Last tick's value is kept so render can interpolate between ticks.
        previous = strength;
        if (age <= rise) {
            double t = age / (double) rise;
            // Smoothstep, reaching exactly peak at age == rise. With rise 12 and age 6, t = 0.5
            // gives half the peak.
            strength = peak * t * t * (3 - 2 * t);
        } else if (age > rise + HOLD_TICKS) {
            strength *= 1.0 - DECAY;
            // From 1.0 this takes about 100 ticks (0.955^100 ≈ 0.01); from the 0.4 floor, about
            // 80.
            if (strength < 0.01) position = null;
        }
    }

    private static boolean decaying() {
        return age > rise + HOLD_TICKS;
    }

    /**
     * Draws the flash over the whole screen.
     */
    public static void render(GuiGraphicsExtractor graphics) {
        // Read once, since tick may clear the field.
        var pos = position;
        if (pos == null) return;
        float partialTick = DEShaders.partialTick();
        float current = (float) Mth.lerp(partialTick, previous, strength);
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        if (ShaderSettings.useShaders() && !decaying()) {
            // Project the site into screen space for the shader.
            var cam = Minecraft.getInstance().gameRenderer.mainCamera();
            Vec3 rel = Vec3.atCenterOf(pos).subtract(cam.position());
            Vector4f clip = cam.getViewRotationProjectionMatrix(new Matrix4f())
                    .transform(new Vector4f((float) rel.x, (float) rel.y, (float) rel.z, 1f));
            // Behind the camera the centre is placed off-screen.
            float cx = clip.w <= 0 ? -1f : (clip.x / clip.w + 1f) / 2f;
            float cy = clip.w <= 0 ? -1f : (clip.y / clip.w + 1f) / 2f;
            GuiMesh.builder()
                    .params(cx, cy, Math.min(1f, current))
                    .vertex(0, 0, 0, 1, -1)
                    .vertex(0, height, 0, 0, -1)
                    .vertex(width, height, 1, 0, -1)
                    .vertex(width, 0, 1, 1, -1)
                    .submit(graphics, DEShaders.EXPLOSION_OVERLAY_GUI, TextureSetup.noTexture());
            return;
        }

        // Clamped so strengths above 1 cannot overflow the alpha byte.
        int alpha = (int) (Mth.clamp(current, 0f, 1f) * 255f);
        if (alpha <= 0) return;
        // White, with the alpha in the top byte of the ARGB colour.
        graphics.fill(0, 0, width, height, alpha << 24 | 0xFFFFFF);
    }
}
