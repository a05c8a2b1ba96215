package net.calvolor.draconicnext.common.guardian.client;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.GuiMesh;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.guardian.GuardianBarPayload;

import org.jspecify.annotations.Nullable;

/**
 * The guardian's animated boss bar: a slanted shield row above a health row, with eased fills,
 * trailing damage markers, a ward-floor tick, a numeric readout and a crystal counter. A glitch
 * state replaces the bar with torn, flickering slices and a corrupted name.
 *
 * <p>Without shaders the shield fill is a flat gradient stripe; with shaders it is drawn through
 * the {@code GUARDIAN_SHIELD_GUI} pipeline over the same skewed lane.
 */
public final class GuardianBossBar {

    /**
     * Row geometry in GUI pixels: the shield row starts one pixel below the bar's y, and the
     * health row starts after the shield row plus GAP (1 + 4 + 1 = 6).
     */
    private static final int WIDTH = 208;
    private static final int SHIELD_HEIGHT = 4;
    private static final int HEALTH_HEIGHT = 11;
    private static final int GAP = 1;
    /** Horizontal shear of a row's top edge; the bottom edge carries none. */
    private static final float SKEW = 3.0f;

    private static final int SHIELD_ROW = 1;
    private static final int HEALTH_ROW = SHIELD_ROW + SHIELD_HEIGHT + GAP;
    private static final int NAME_ROW = -11;
    private static final int ICON_OFFSET = 15;

    private static final int EDGE = 0xFF6E1AA6;
    private static final int TRACK = 0xFF150A1E;

    private static final int HEALTH_LOW = 0xFF8E0B24;
    private static final int HEALTH_HIGH = 0xFFFF5A2A;

    private static final int SHIELD_LOW = 0xFF7A1FD6;
    private static final int SHIELD_HIGH = 0xFFFF9BFF;
    private static final int IMMUNE_LOW = 0xFF00A8C8;
    private static final int IMMUNE_HIGH = 0xFFDFFFFF;
    /** Tint passed to the shield shader. */
    private static final int SHIELD_SHADER = 0xFF8C26FF;
    private static final int IMMUNE_SHADER = 0xFF00FFFF;

    private static final int TRAIL = 0xB4FFE8F4;
    private static final int WARD_TICK = 0xF0150A1E;
    private static final int NAME_COLOUR = 0xFFE9D7FF;
    private static final int READOUT_COLOUR = 0xFFFFFFFF;

    private static final int GLITCH_HOT = 0xFFFF2BC8;
    private static final int GLITCH_COLD = 0xFF6A18C4;
    private static final char[] GLITCH_CHARS = {'#', '%', '&', '@', '?', '!', '*', '█', '▒', '░'};

    private static final double EASE_SECONDS = 0.15;
    private static final double TRAIL_HOLD_SECONDS = 0.4;
    private static final double TRAIL_DRAIN_SECONDS = 0.25;

    /** Loop length of the animated shield clock, in seconds. */
    static final double SHIELD_PERIOD = 300.0;

    /**
     * Keyed by bar id, so one Animated keeps its easing state across payloads until an inactive
     * payload or clear() drops it.
     */
    private static final Map<UUID, Animated> BARS = new ConcurrentHashMap<>();
    /** Set by {@link #extractBar}, consumed by {@link #extractName} for the same bar. */
    private static @Nullable Animated drawing;

    private GuardianBossBar() {
    }

    private static final class Animated {
        GuardianBarPayload info;
        float shield;
        float health;
        float shieldTrail;
        float healthTrail;
        long shieldDropAt;
        long healthDropAt;
        long lastFrame;
        /**
         * The first step snaps every value to its target, so a newly tracked bar does not sweep up
         * from empty.
         */
        boolean fresh = true;

        Animated(GuardianBarPayload info) {
            this.info = info;
        }

        float shieldTarget() {
            // While immune the shield lane always shows full, whatever the payload's shield value.
            return info.immune() ? 1.0f : Mth.clamp(info.shield(), 0.0f, 1.0f);
        }

        float healthTarget() {
            // A zero or negative max health yields an empty lane instead of a divide by zero.
            return info.maxHealth() <= 0.0f ? 0.0f : Mth.clamp(info.health() / info.maxHealth(), 0.0f, 1.0f);
        }

        void step(long now) {
            final float shieldTarget = shieldTarget();
            final float healthTarget = healthTarget();
            if (this.fresh) {
                this.shieldTrail = this.shield = shieldTarget;
                this.healthTrail = this.health = healthTarget;
                this.lastFrame = now;
                this.fresh = false;
                return;
            }

            // Seconds since the last step, capped at 0.25 so a long gap (a glitch spell skips
            // step) moves at most about 81% of the way at once. A 60 fps frame gives an ease of 1
            // - exp(-0.0167 / 0.15) ≈ 0.105.
            final double dt = Math.min(0.25, (now - this.lastFrame) / 1.0e9);
            this.lastFrame = now;
            final float ease = (float) (1.0 - Math.exp(-dt / EASE_SECONDS));
            final float drain = (float) (1.0 - Math.exp(-dt / TRAIL_DRAIN_SECONDS));

            // Each drop of more than 0.002 restarts the hold timer, so a run of hits keeps the
            // trail parked at its old crest.
            if (shieldTarget < this.shield - 0.002f) this.shieldDropAt = now;
            if (healthTarget < this.health - 0.002f) this.healthDropAt = now;

            this.shield += (shieldTarget - this.shield) * ease;
            this.health += (healthTarget - this.health) * ease;

            this.shieldTrail = trail(this.shieldTrail, this.shield, this.shieldDropAt, now, drain);
            this.healthTrail = trail(this.healthTrail, this.health, this.healthDropAt, now, drain);
        }

        private static float trail(float trail, float value, long dropAt, long now, float drain) {
            // The trail never sits below the live value: on a rise it snaps up instead of easing.
            if (trail <= value) return value;
            // The trail holds for TRAIL_HOLD_SECONDS after the last drop, then drains toward the
            // value at a frame-rate-independent rate.
            if ((now - dropAt) / 1.0e9 >= TRAIL_HOLD_SECONDS) trail += (value - trail) * drain;
            return trail;
        }
    }

    static void update(GuardianBarPayload payload) {
        if (!payload.active()) {
            BARS.remove(payload.barId());
            return;
        }
        // The existing instance is reused, with only its payload swapped, so fills keep easing
        // from where they were.
        BARS.compute(payload.barId(), (id, existing) -> {
            if (existing == null) return new Animated(payload);
            existing.info = payload;
            return existing;
        });
    }

    static void clear() {
        BARS.clear();
    }

    /** Draws the guardian title overlay. */
    public static void extractOverlay(GuiGraphicsExtractor graphics) {
        GuardianTitle.extract(graphics);
    }

    /**
     * Draws the guardian's bar in place of the vanilla one; returns false when no guardian bar is
     * tracked for the event, so vanilla draws its own.
     */
    public static boolean extractBar(GuiGraphicsExtractor graphics, int vanillaX, int y, BossEvent event) {
        final Animated bar = BARS.get(event.getId());
        // Assigned even when null, so a later extractName for a non-guardian event never reuses a
        // guardian bar from an earlier event.
        drawing = bar;
        if (bar == null) return false;

        final int x = left(graphics);

        // The glitch path skips step, so eased fills stay frozen until it ends.
        if (bar.info.glitch()) {
            extractGlitched(graphics, x, y);
            return true;
        }

        bar.step(System.nanoTime());
        final GuardianBarPayload info = bar.info;
        final float time = GuardianClient.clientTicks() + DEShaders.partialTick();
        final boolean shader = ShaderSettings.useShaders();
        final int shieldY = y + SHIELD_ROW;
        final int healthY = y + HEALTH_ROW;

        final GuiMesh.Builder mesh = GuiMesh.builder();

        // Frames, tracks and trails — the flat stripes batch into one mesh submit.
        frames(mesh, x, y);

        // Trails first so the live lanes fold over them at the crest.
        if (bar.healthTrail > bar.health) {
            lane(mesh, x, healthY, HEALTH_HEIGHT, bar.healthTrail, TRAIL, TRAIL);
        }
        if (bar.health > 0.0f) {
            int high = HEALTH_HIGH;
            if (info.exposed()) {
                final float pulse = 0.5f + 0.5f * Mth.sin(time * 0.6f);
                high = mix(HEALTH_HIGH, 0xFFFFFFFF, pulse);
            }
            // The right end of the gradient is mixed by fill, so a low bar ends darker than a full
            // one.
            lane(mesh, x, healthY, HEALTH_HEIGHT, bar.health, HEALTH_LOW, mix(HEALTH_LOW, high, bar.health));
        }
        // No shield trail while immune, since the lane is pinned full.
        if (bar.shieldTrail > bar.shield && !info.immune()) {
            lane(mesh, x, shieldY, SHIELD_HEIGHT, bar.shieldTrail, TRAIL, TRAIL);
        }
        // Without shaders the shield fill is a gradient stripe in the batch; with shaders it is
        // drawn in its own pass after the batch.
        if (bar.shield > 0.0f && !shader) {
            final float pulse = info.immune() ? 0.5f + 0.5f * Mth.sin(time * 0.35f) : 0.0f;
            final int low = info.immune() ? mix(IMMUNE_LOW, IMMUNE_HIGH, pulse * 0.4f) : SHIELD_LOW;
            final int high = info.immune() ? IMMUNE_HIGH : SHIELD_HIGH;
            lane(mesh, x, shieldY, SHIELD_HEIGHT, bar.shield, low, mix(low, high, bar.shield));
        }

        // The flat batch goes out before the shader shield, so the shader fill lands over the
        // empty track.
        mesh.submit(graphics, DEShaders.GUI_COLOR, TextureSetup.noTexture());

        // Shader-mode shield fill, drawn over the lane.
        if (bar.shield > 0.0f && shader) {
            shieldShader(graphics, x, shieldY, bar.shield, info.immune(), time);
        }

        // Ward-floor tick on the shield row, hidden while immune.
        if (!info.immune() && info.wardFloor() > 0.001f) {
            final GuiMesh.Builder tick = GuiMesh.builder();
            // The tick is 1 px wide, centred on the floor: a floor of 0.25 puts it at 52 px,
            // spanning 51.5 to 52.5.
            final float at = WIDTH * Mth.clamp(info.wardFloor(), 0.0f, 1.0f);
            band(tick, x, shieldY, SHIELD_HEIGHT, at - 0.5f, at + 0.5f, 0.0f, 1.0f,
                    WARD_TICK, WARD_TICK, WARD_TICK, WARD_TICK);
            tick.submit(graphics, DEShaders.GUI_COLOR, TextureSetup.noTexture());
        }

        final Font font = Minecraft.getInstance().font;

        // Readout, centred over the skewed health row.
        final String readout = readout(info);
        if (readout != null) {
            // The top edge is sheared right by SKEW and the bottom is not, so the row's visual
            // middle is half a skew right of the plain centre.
            final float centre = x + WIDTH / 2.0f + SKEW / 2.0f;
            final int textX = Math.round(centre - font.width(readout) / 2.0f);
            graphics.text(font, readout, textX, healthY + (HEALTH_HEIGHT - font.lineHeight) / 2 + 1, READOUT_COLOUR, true);
        }

        // Crystal icon and remaining count, left of the health row.
        final int iconX = x - ICON_OFFSET;
        final int iconY = healthY + (int) (HEALTH_HEIGHT * 0.475f);
        if (info.crystalsTotal() > 0) {
            GuardianCrystalIcon.draw(graphics, iconX, iconY, time, info.crystals() <= 0);
            final String count = Integer.toString(info.crystals());
            graphics.text(font, count, iconX - font.width(count) / 2, iconY + 7,
                    info.crystals() > 0 ? 0xFFFF9CF5 : 0xFF6B5C78, true);
        }
        return true;
    }

    /** Name plate above the bar; falls back to a plain name when no guardian bar was just drawn. */
    public static void extractName(GuiGraphicsExtractor graphics, Font font, Component name, int x, int y, int colour) {
        final Animated bar = drawing;
        if (bar == null) {
            graphics.text(font, name, x, y, colour);
            return;
        }
        // Cleared so the plate is drawn once per extractBar; a second call falls back to a plain
        // name.
        drawing = null;

        final int barY = y + 9;
        final float centre = left(graphics) + WIDTH / 2.0f + SKEW / 2.0f;

        if (bar.info.glitch()) {
            final long frame = glitchFrame();
            final String broken = corrupt(name.getString(), frame);
            final int nameX = Math.round(centre - font.width(broken) / 2.0f);
            // hash is never negative, so the jitter is always -2 to 2 px.
            final int jitter = (int) (hash(frame, 7) % 5L) - 2;
            // Channel split: red left, cyan right, name colour on top.
            graphics.text(font, broken, nameX + jitter - 1, barY - 11, 0xFFFF3060, false);
            graphics.text(font, broken, nameX + jitter + 1, barY - 11, 0xFF30E0FF, false);
            graphics.text(font, broken, nameX + jitter, barY - 11, NAME_COLOUR, true);
        } else {
            graphics.text(font, name, Math.round(centre - font.width(name) / 2.0f), barY - 11, NAME_COLOUR, true);
        }
    }

    private static int left(GuiGraphicsExtractor graphics) {
        return graphics.guiWidth() / 2 - WIDTH / 2;
    }

    private static @Nullable String readout(GuardianBarPayload info) {
        if (info.immune()) {
            return I18n.get("gui.draconicnext.guardian_bar.immune");
        }

        // Shield points are shown only while there is shield and a positive maximum. Otherwise
        // health is shown, or null when max health is not positive.
        final String numbers = info.shield() > 0.0f && info.maxShieldPoints() > 0.0f
                ? format(info.shieldPoints()) + " / " + format(info.maxShieldPoints())
                : info.maxHealth() > 0.0f
                ? format(info.health()) + " / " + format(info.maxHealth())
                : null;

        if (info.exposed()) {
            return I18n.get("gui.draconicnext.guardian_bar.exposed") + (numbers == null ? "" : "  " + numbers);
        }
        return numbers;
    }

    /** Whole numbers, rounded up. */
    private static String format(float value) {
        // Rounding up means a sliver of health shows as 1, not 0. Locale.ROOT keeps the digits and
        // grouping the same for every player locale.
        return NumberFormat.getIntegerInstance(Locale.ROOT).format((long) Math.ceil(value));
    }

    /** Border and empty track for both rows. */
    private static void frames(GuiMesh.Builder mesh, int x, int y) {
        final int[][] rows = {{y + SHIELD_ROW, SHIELD_HEIGHT}, {y + HEALTH_ROW, HEALTH_HEIGHT}};
        for (final int[] row : rows) {
            // One pixel expressed in row units, so the border reaches 1 px above and below the
            // track. Its u range of -1 to WIDTH + 1 adds 1 px at each side.
            final float out = 1.0f / row[1];
            band(mesh, x, row[0], row[1], -1.0f, FRAME + 1.0f, -out, 1.0f + out,
                    EDGE, EDGE, EDGE, EDGE);
        }
        lane(mesh, x, y + SHIELD_ROW, SHIELD_HEIGHT, 1.0f, TRACK, TRACK);
        lane(mesh, x, y + HEALTH_ROW, HEALTH_HEIGHT, 1.0f, TRACK, TRACK);
    }

    private static final float FRAME = (float) WIDTH;

    /** Fills a row from its left edge to {@code fill} of its width, shading left to right. */
    private static void lane(GuiMesh.Builder mesh, int x, int y, int height, float fill, int left, int right) {
        if (fill <= 0.0f) return;
        band(mesh, x, y, height, 0.0f, WIDTH * Mth.clamp(fill, 0.0f, 1.0f), 0.0f, 1.0f, left, right, left, right);
    }

    /**
     * One slice of a row as a sheared quad: the shear is {@link #SKEW} at the row's top and zero at
     * its bottom. {@code u0}/{@code u1} run across the width, {@code r0}/{@code r1} from 0 at the
     * top to 1 at the bottom.
     */
    private static void band(GuiMesh.Builder mesh, float x, float y, float height, float u0, float u1, float r0,
                             float r1, int a0, int a1, int b0, int b1) {
        // Shear is linear in r. With r0 = -1/4 on the shield row's border, shearTop = 3 × 1.25 =
        // 3.75, which keeps the border's slanted sides parallel to the lane's.
        final float shearTop = SKEW * (1.0f - r0);
        final float shearBottom = SKEW * (1.0f - r1);
        final float top = y + height * r0;
        final float bottom = y + height * r1;
        // Vertices run bottom-left, bottom-right, top-right, top-left. b0/b1 colour the bottom
        // corners and a0/a1 the top ones.
        mesh.quad(x + u0 + shearBottom, bottom, b0,
                x + u1 + shearBottom, bottom, b1,
                x + u1 + shearTop, top, a1,
                x + u0 + shearTop, top, a0);
    }

    /** The shader-mode shield row: one quad over the skewed shield lane. */
    private static void shieldShader(GuiGraphicsExtractor graphics, int x, int y, float fill,
                                     boolean immune, float time) {
        // Ticks divided by 20 give seconds, wrapped so the shader clock loops every SHIELD_PERIOD
        // seconds.
        final float q = DEShaders.wrap(time / 20.0, SHIELD_PERIOD);
        final int colour = immune ? IMMUNE_SHADER : SHIELD_SHADER;
        // params = looping clock, fill, unused.
        GuiMesh.builder().params(q, fill, 0.0f)
                .vertex(x, y + SHIELD_HEIGHT, 0.0f, 1.0f, colour)
                .vertex(x + WIDTH, y + SHIELD_HEIGHT, 1.0f, 1.0f, colour)
                .vertex(x + WIDTH + SKEW, y, 1.0f, 0.0f, colour)
                .vertex(x + SKEW, y, 0.0f, 0.0f, colour)
                .submit(graphics, DEShaders.GUARDIAN_SHIELD_GUI, TextureSetup.noTexture());
    }

    // --- Corruption -------------------------------------------------------------------

    /** A new glitch frame every three client ticks. */
    private static long glitchFrame() {
        // Built on clientTicks, so the glitch freezes while the game is paused.
        return GuardianClient.clientTicks() / 3L;
    }

    private static long hash(long seed, long salt) {
        long h = seed * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        // The sign bit is masked off, so every % on a hash result is non-negative.
        return (h ^ (h >>> 32)) & Long.MAX_VALUE;
    }

    private static void extractGlitched(GuiGraphicsExtractor graphics, int x, int y) {
        final long frame = glitchFrame();
        final GuiMesh.Builder mesh = GuiMesh.builder();
        frames(mesh, x, y);

        // Two frames in three swing the slices wider.
        final boolean burst = hash(frame, 1) % 3L != 0L;

        final int[][] rows = {{y + SHIELD_ROW, SHIELD_HEIGHT, 0}, {y + HEALTH_ROW, HEALTH_HEIGHT, 1}};
        for (final int[] row : rows) {
            for (int slice = 0; slice < row[1]; slice++) {
                // The shield row (index 0) always gets even salts and the health row odd ones, so
                // the rows never share a slice hash.
                final long h = hash(frame, slice * 2 + row[2] + 11);
                // About one slice in four is left dark.
                if (h % 4L == 0L) continue;

                final double wave = Math.sin(slice * 1.7 + frame * 0.9);
                // Sine sway of ±7 px in a burst or ±2 px otherwise, plus a per-slice offset of -1
                // to 1.
                final int shift = (int) Math.round(wave * (burst ? 7 : 2)) + (int) (h % 3L) - 1;
                // Random lit segment per slice, fading out to the right.
                final float segment = WIDTH * (0.3f + (h >>> 8) % 70L / 100.0f);
                // The start is picked within the width left over by the segment, so apart from the
                // shift the segment stays on the row. The max(1, …) keeps the modulus non-zero.
                final float seg0 = shift + (h >>> 16) % Math.max(1, (int) (WIDTH - segment));
                // The shield row is always hot. The health row is cold three times in four.
                final int noise = row[2] != 0 && (h >>> 24) % 4L != 0L ? GLITCH_COLD : GLITCH_HOT;
                // Keeps the colour and ANDs the alpha with 0x50. For these opaque colours the
                // right end fades to 0x50 alpha.
                final int fade = noise & 0x50FFFFFF;
                final float r0 = (float) slice / row[1];
                final float r1 = (float) (slice + 1) / row[1];
                band(mesh, x, row[0], row[1], seg0, seg0 + segment, r0, r1, noise, fade, noise, fade);
            }
        }
        mesh.submit(graphics, DEShaders.GUI_COLOR, TextureSetup.noTexture());
    }

    private static String corrupt(String message, long frame) {
        final StringBuilder out = new StringBuilder(message.length());
        for (int i = 0; i < message.length(); i++) {
            final char c = message.charAt(i);
            final long h = hash(frame, i + 101);
            // Spaces are kept so word breaks survive. About one other character in five is
            // swapped.
            out.append(c == ' ' || h % 5L != 0L
                    ? c : GLITCH_CHARS[(int) ((h >>> 12) % GLITCH_CHARS.length)]);
        }
        return out.toString();
    }

    private static int mix(int a, int b, float t) {
        t = Mth.clamp(t, 0.0f, 1.0f);
        // Alpha is read with >>> so the sign bit of an opaque colour does not leak into it. The
        // other channels are masked anyway. Each channel truncates toward zero.
        final int ca = a >>> 24 & 0xFF, cb = b >>> 24 & 0xFF, alpha = (int) (ca + (cb - ca) * t);
        final int ra = a >> 16 & 0xFF, rb = b >> 16 & 0xFF, r = (int) (ra + (rb - ra) * t);
        final int ga = a >> 8 & 0xFF, gb = b >> 8 & 0xFF, g = (int) (ga + (gb - ga) * t);
        final int ba = a & 0xFF, bb = b & 0xFF, bl = (int) (ba + (bb - ba) * t);
        return alpha << 24 | r << 16 | g << 8 | bl;
    }

}
