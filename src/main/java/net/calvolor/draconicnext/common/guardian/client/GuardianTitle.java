/*
 * Keeps one boss title card on the client and draws it every frame. show() fills the strings and
 * timings from a payload and starts a countdown of fadeIn + hold + fadeOut. tick() counts it down,
 * freezing while the game is paused and clearing when no level is loaded. extract() blends the
 * last two counts with the partial tick to get a smooth time, then derives alpha, a gradient phase
 * and the subtitle's rise, and draws each line letter by letter. All state is static, so a new
 * show() replaces any card that is still running.
 */
package net.calvolor.draconicnext.common.guardian.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.util.Mth;
import net.calvolor.draconicnext.common.guardian.GuardianTitlePayload;

import org.jspecify.annotations.Nullable;

/**
 * Client-side state and layout for the boss title card: an all-caps title tracked out and
 * centred on screen, an optional subtitle above it, both coloured by a drifting gradient and
 * faded in and out.
 */
public final class GuardianTitle
{
    // Hue cycle the letters drift through
    private static final int[] GRADIENT = {0x8E0B24, 0xFF5A2A, 0xFFA8E8, 0xFF5CF5, 0x7A1FD6};

    private static final float TITLE_TRACKING = 3.0F;
    private static final float SUBTITLE_TRACKING = 2.0F;
    private static final float TITLE_SCALE = 3.2F;
    private static final float SUBTITLE_SCALE = 1.4F;
    private static final int LINE_GAP = 46;
    private static final float MAX_WIDTH_FRACTION = 0.92F;

    private static @Nullable String subtitle;
    private static @Nullable String title;
    private static int fadeIn = 10;
    private static int hold = 90;
    private static int fadeOut = 30;
    /** Ticks remaining; interpolated with prevTicks for smooth fades. */
    private static int ticks;
    /**
     * Holds the value of ticks from before the latest tick(), so that extract() can interpolate
     * between the two counts.
     */
    private static int prevTicks;

    private GuardianTitle()
    {
    }

    static void show(final GuardianTitlePayload payload)
    {
        // An empty key means no line. An empty title key hides the whole card, because extract()
        // returns while title is null even when a subtitle is set.
        title = payload.titleKey().isEmpty() ? null
            : I18n.get(payload.titleKey(), payload.arg());
        subtitle = payload.subtitleKey().isEmpty() ? null
            : I18n.get(payload.subtitleKey(), payload.arg());
        fadeIn = payload.fadeIn();
        hold = payload.hold();
        fadeOut = payload.fadeOut();
        // With fadeIn 10, hold 90 and fadeOut 30, the countdown starts at 130. Setting prevTicks
        // as well keeps the first frame from interpolating from a stale count.
        ticks = prevTicks = fadeIn + hold + fadeOut;
    }

    static void clear()
    {
        title = subtitle = null;
        ticks = prevTicks = 0;
    }

    static void tick()
    {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null)
        {
            clear();
            return;
        }
        // A pause freezes the card
        if (mc.isPaused())
        {
            return;
        }
        prevTicks = ticks;
        // The ticks > 0 guard keeps the count from going negative, and both strings are dropped on
        // the tick where it reaches zero.
        if (ticks > 0 && --ticks == 0)
        {
            title = subtitle = null;
        }
    }

    public static void extract(final GuiGraphicsExtractor guiGraphics)
    {
        if (ticks <= 0 || title == null)
        {
            return;
        }

        final Minecraft mc = Minecraft.getInstance();
        final float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // t runs from the total down to 0; for example, prevTicks 120, ticks 119 and a partial
        // tick of 0.25 give t = 119.75.
        final float t = prevTicks + (ticks - prevTicks) * partial;
        final float alpha = alphaFor(t);
        if (alpha <= 0.01F)
        {
            return;
        }

        final int cx = guiGraphics.guiWidth() / 2;
        final int cy = guiGraphics.guiHeight() / 2;
        // The phase grows by 0.012 per elapsed tick and slides the gradient along the letters, so
        // a 130-tick card drifts through 1.56 gradient cycles.
        final float phase = (fadeIn + hold + fadeOut - t) * 0.012F;

        final int maxWidth = (int) (guiGraphics.guiWidth() * MAX_WIDTH_FRACTION);

        // Subtitle rides above, rising into place alongside its fade
        if (subtitle != null)
        {
            // The drop shrinks from 6 pixels to 0 over the fade-in. GUI y grows downward, so the
            // subtitle starts lower and rises into place.
            final float drop = (1.0F - fadeInProgress(t)) * 6.0F;
            drawTracked(guiGraphics, mc.font, subtitle, cx, cy - LINE_GAP + (int) drop,
                SUBTITLE_SCALE, SUBTITLE_TRACKING, alpha, phase, maxWidth);
        }
        drawTracked(guiGraphics, mc.font, title, cx, cy, TITLE_SCALE, TITLE_TRACKING, alpha, phase, maxWidth);
    }

    /**
     * The fade-in is checked before the fade-out, so on a card shorter than both fades the fade-in
     * ramp wins. With timings 10/90/30, t = 125 gives elapsed 5 and alpha 0.5, and t = 15 gives
     * 15/30 = 0.5. A zero fade length returns 1 instead of dividing by zero.
     */
    private static float alphaFor(final float t)
    {
        final float elapsed = (fadeIn + hold + fadeOut) - t;
        if (elapsed < fadeIn)
        {
            return fadeIn <= 0 ? 1.0F : Mth.clamp(elapsed / fadeIn, 0.0F, 1.0F);
        }
        if (t < fadeOut)
        {
            return fadeOut <= 0 ? 1.0F : Mth.clamp(t / fadeOut, 0.0F, 1.0F);
        }
        return 1.0F;
    }

    /**
     * Uses the fade-in ramp alone, with no fade-out branch, so the subtitle finishes rising and
     * stays put while the card fades out.
     */
    private static float fadeInProgress(final float t)
    {
        final float elapsed = (fadeIn + hold + fadeOut) - t;
        return fadeIn <= 0 ? 1.0F : Mth.clamp(elapsed / fadeIn, 0.0F, 1.0F);
    }

    /** Draw {@code text} all-caps, tracked out; shrinks (never grows) to fit {@code maxWidth}. */
    private static void drawTracked(final GuiGraphicsExtractor g, final Font font, final String raw,
                                    final int cx, final int cy, final float scale, final float tracking,
                                    final float alpha, final float phase, final int maxWidth)
    {
        final String text = raw.toUpperCase(Locale.ROOT);

        // Measure tracked width first so the line can be centered and fitted
        float width = 0.0F;
        for (int i = 0; i < text.length(); i++)
        {
            width += font.width(String.valueOf(text.charAt(i))) + tracking;
        }
        // Tracking is added after every letter, so the trailing one is removed. For example, "AB"
        // with glyph widths 5 and 6 and tracking 3 measures 5+3+6+3-3 = 14. Empty text stays at 0.
        if (width > 0.0F)
        {
            width -= tracking;
        }
        float s = scale;
        // Width 100 at scale 3.2 is 320 pixels, so with maxWidth 200, s becomes 2. A zero width
        // never enters this branch, so there is no division by zero.
        if (width * s > maxWidth)
        {
            s = maxWidth / width;
        }

        final int a = Mth.clamp((int) (alpha * 255.0F), 0, 255);
        if (a < 8)
        {
            return;
        }

        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(s, s);

        float x = -width / 2.0F;
        for (int i = 0; i < text.length(); i++)
        {
            final String ch = String.valueOf(text.charAt(i));
            if (text.charAt(i) != ' ')
            {
                // u spreads from 0 to 1 by letter index, with spaces counted. A one-letter string
                // takes 0 so there is no division by zero.
                final float u = text.length() <= 1 ? 0.0F : (float) i / (text.length() - 1);
                g.pose().pushMatrix();
                g.pose().translate(x, -font.lineHeight / 2.0F);
                g.text(font, ch, 0, 0, (a << 24) | sample(u + phase), true);
                g.pose().popMatrix();
            }
            // Spaces are not drawn but still advance x.
            x += font.width(ch) + tracking;
        }
        g.pose().popMatrix();
    }

    private static int sample(float u)
    {
        // u is wrapped into 0..1 and spread over the five stops, blending stop i toward the next
        // one; the last stop blends back into the first, so the cycle has no seam. For u = 0.3,
        // pos = 1.5, i = 1 and f = 0.5, which lands halfway between 0xFF5A2A and 0xFFA8E8 at
        // 0xFF8189.
        u -= (float) Math.floor(u);
        final float pos = u * GRADIENT.length;
        final int i = (int) pos;
        final float f = pos - i;
        // The modulo keeps the index in range if pos rounds up to the stop count.
        final int a = GRADIENT[i % GRADIENT.length];
        final int b = GRADIENT[(i + 1) % GRADIENT.length];
        final int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * f);
        final int gg = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * f);
        final int bb = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
        return (r << 16) | (gg << 8) | bb;
    }
}
