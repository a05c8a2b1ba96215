package net.calvolor.draconicnext.common.client.ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * 2D drawing helpers for GUIs.
 *
 * <p>Stateless; colours are ARGB ints. These take plain {@code x y w h} values rather than a rectangle type.
 */
public final class Paint {

	private Paint() {
	}

	/** The live font. Read per call, never cached. */
	public static Font font() {
		return Minecraft.getInstance().font;
	}

	// Colour

	/** Force a colour opaque. A zero high byte means "no alpha set", not transparent. */
	public static int solid(final int colour) {
		// Unsigned shift so an alpha of 0xFF reads 255, not -1. 0x336699 becomes 0xFF336699, and
		// 0x80FF0000 is returned as is. A colour with zero alpha can never come out transparent.
		return colour >>> 24 == 0 ? colour | 0xFF000000 : colour;
	}

	/** Replace a colour's alpha with {@code alpha} (0..1), keeping its RGB. */
	public static int alpha(final int colour, final float alpha) {
		// Example: alpha 0.5 gives round(127.5) = 128, so 0x80 in the high byte. The clamp keeps
		// alpha outside 0..1 from spilling past the alpha byte.
		return Math.clamp(Math.round(alpha * 255f), 0, 255) << 24 | colour & 0xFFFFFF;
	}

	/** Multiply a colour's existing alpha (an animated fade). */
	public static int fade(final int colour, final float factor) {
		// Example: 0xFF112233 with factor 0.5 gives alpha 128, so 0x80112233. Factors above 1
		// saturate at 255.
		return Math.clamp(Math.round((colour >>> 24) * factor), 0, 255) << 24 | colour & 0xFFFFFF;
	}

	/** Shift a colour toward white by {@code amount} per channel. */
	public static int lighten(final int colour, final int amount) {
		return shiftChannels(colour, amount);
	}

	/** Shift a colour toward black by {@code amount} per channel. */
	public static int darken(final int colour, final int amount) {
		return shiftChannels(colour, -amount);
	}

	/**
	 * Shift each colour channel by a signed amount, clamped to 0..255; alpha is kept.
	 */
	private static int shiftChannels(final int colour, final int amount) {
		// Each channel is masked before shifting and clamped after, so it never carries into its
		// neighbour. Lightening 0xF0 by 0x40 gives 0xFF, not 0x130.
		final int r = Math.clamp((colour >> 16 & 0xFF) + amount, 0, 255);
		final int g = Math.clamp((colour >> 8 & 0xFF) + amount, 0, 255);
		final int b = Math.clamp((colour & 0xFF) + amount, 0, 255);
		return colour & 0xFF000000 | r << 16 | g << 8 | b;
	}

	// Rectangles

	/** Whether a screen point lies inside the {@code x y w h} rectangle. */
	public static boolean inside(final double px, final double py, final int x, final int y, final int w, final int h) {
		// Half-open: the right and bottom edges are outside, so x + w is not inside, and a zero or
		// negative size contains nothing.
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	/** A hard-edge rectangle at whole-pixel coordinates. */
	public static void fill(final GuiGraphicsExtractor g, final int x, final int y, final int w,
			final int h, final int colour) {
		// Zero or negative sizes draw nothing, which the edge and box helpers rely on when a
		// rectangle is thinner than its border.
		if (w <= 0 || h <= 0) return;
		g.fill(x, y, x + w, y + h, colour);
	}

	/**
	 * Fill a fractional rectangle.
	 *
	 * <p>A {@code 1x1} fill stretched by the pose: translate to {@code (x, y)}, scale to {@code (w, h)}, fill
	 * {@code 1x1} at the origin.
	 */
	public static void fill(final GuiGraphicsExtractor g, final double x, final double y, final double w,
			final double h, final int colour) {
		// Same guard as the integer fill: a non-positive size draws nothing.
		if (w <= 0 || h <= 0) return;
		final Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		// Translate before scale so the offset stays in screen pixels. x 10.5 with w 2.25 covers
		// 10.5 to 12.75.
		pose.translate((float) x, (float) y);
		pose.scale((float) w, (float) h);
		g.fill(0, 0, 1, 1, colour);
		// Pop so the caller's pose is unchanged afterwards.
		pose.popMatrix();
	}

	/** A hollow, {@code t}-pixel border along the inside of the rectangle. */
	public static void edge(final GuiGraphicsExtractor g, final int x, final int y, final int w,
			final int h, final int t, final int colour) {
		// The top and bottom strips span the full width and the side strips fit between them, so
		// no corner is painted twice. That matters for translucent colours. Example w 20, h 10, t
		// 1: strips 20x1 at y and y + 9, sides 1x8.
		fill(g, x, y, w, t, colour);
		fill(g, x, y + h - t, w, t, colour);
		fill(g, x, y + t, t, h - 2 * t, colour);
		fill(g, x + w - t, y + t, t, h - 2 * t, colour);
	}

	/** A filled box with a 1 pixel border. Interior first, frame over it. */
	public static void box(final GuiGraphicsExtractor g, final int x, final int y, final int w,
			final int h, final int fill, final int edge) {
		box(g, x, y, w, h, 1, fill, edge);
	}

	/** A filled box with a {@code t}-pixel border. */
	public static void box(final GuiGraphicsExtractor g, final int x, final int y, final int w,
			final int h, final int t, final int fill, final int edge) {
		// The interior is inset by t, so it meets the frame without overlap. When w or h is at
		// most 2t, the interior is skipped by fill's size guard.
		fill(g, x + t, y + t, w - 2 * t, h - 2 * t, fill);
		edge(g, x, y, w, h, t, edge);
	}

	/**
	 * A filled fractional box with a {@code t}-pixel border: the interior, then four
	 * {@link #fill(GuiGraphicsExtractor, double, double, double, double, int) fill} strips for the frame.
	 */
	public static void box(final GuiGraphicsExtractor g, final double x, final double y,
			final double w, final double h, final double t, final int fill, final int edge) {
		// The fractional box repeats the frame strips inline because edge takes only integer
		// coordinates.
		fill(g, x + t, y + t, w - 2 * t, h - 2 * t, fill);
		fill(g, x, y, w, t, edge);
		fill(g, x, y + h - t, w, t, edge);
		fill(g, x, y + t, t, h - 2 * t, edge);
		fill(g, x + w - t, y + t, t, h - 2 * t, edge);
	}

	/** A vertical gradient from {@code top} to {@code bottom}. */
	public static void gradient(final GuiGraphicsExtractor g, final int x, final int y, final int w,
			final int h, final int top, final int bottom) {
		if (w <= 0 || h <= 0) return;
		g.fillGradient(x, y, x + w, y + h, top, bottom);
	}

	/**
	 * A line from {@code (x0, y0)} to {@code (x1, y1)}, one pixel wide.
	 *
	 * <p>Drawn as a rotated one-pixel-high fill of the line's length.
	 */
	public static void line(final GuiGraphicsExtractor g, final float x0, final float y0,
			final float x1, final float y1, final int colour) {
		// Example: (0, 0) to (3, 4) gives length 5.
		final float length = (float) Math.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
		if (length < 0.5f) return; //too short to draw
		final Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		// Translate, then rotate by the line's angle, so a fill along +x from the origin lies on
		// the line. The one-pixel height extends to one side of it.
		pose.translate(x0, y0);
		pose.rotate((float) Math.atan2(y1 - y0, x1 - x0));
		// The length is rounded to whole pixels, so the far end can miss (x1, y1) by up to half a
		// pixel.
		g.fill(0, 0, Math.round(length), 1, colour);
		pose.popMatrix();
	}

	// Items

	/** A stack at integer screen coordinates. */
	public static void item(final GuiGraphicsExtractor g, final ItemStack stack,
			final int x, final int y) {
		// An empty stack draws nothing.
		if (!stack.isEmpty()) g.item(stack, x, y);
	}

	/** A stack drawn at {@code scale}, anchored at {@code (x, y)}. */
	public static void item(final GuiGraphicsExtractor g, final ItemStack stack,
			final int x, final int y, final float scale) {
		if (stack.isEmpty()) return;
		final Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		// Scale after translate so (x, y) stays the top-left anchor. At scale 0.5 a 16-pixel item
		// covers 8x8 from there.
		pose.translate(x, y);
		pose.scale(scale, scale);
		g.item(stack, 0, 0);
		pose.popMatrix();
	}

	// Text

	/** The width of {@code s}, which the caller needs for fitting and centring. */
	public static int width(final String s) {
		return font().width(s);
	}

	public static int width(final FormattedText text) {
		return font().width(text);
	}

	/** Plain text; returns the x the caller should continue from. */
	public static int text(final GuiGraphicsExtractor g, final String s, final int x, final int y,
			final int colour, final boolean shadow) {
		// solid() lets callers pass plain 0xRRGGBB values. The return is x plus the text width,
		// for chaining runs of text.
		g.text(font(), s, x, y, solid(colour), shadow);
		return x + width(s);
	}

	public static void text(final GuiGraphicsExtractor g, final Component s,
			final int x, final int y, final int colour, final boolean shadow) {
		g.text(font(), s, x, y, solid(colour), shadow);
	}

	public static void text(final GuiGraphicsExtractor g, final FormattedCharSequence s,
			final int x, final int y, final int colour, final boolean shadow) {
		g.text(font(), s, x, y, solid(colour), shadow);
	}

	/** Centred on {@code cx}. */
	public static void centred(final GuiGraphicsExtractor g, final String s, final int cx, final int y,
			final int colour, final boolean shadow) {
		// Integer halving: odd widths sit half a pixel left. Width 15 at cx 100 starts at 93.
		text(g, s, cx - width(s) / 2, y, colour, shadow);
	}

	public static void centred(final GuiGraphicsExtractor g, final Component s,
			final int cx, final int y, final int colour, final boolean shadow) {
		text(g, s, cx - width(s) / 2, y, colour, shadow);
	}

	public static void centred(final GuiGraphicsExtractor g, final FormattedCharSequence s,
			final int cx, final int y, final int colour, final boolean shadow) {
		// Measured through the font directly, since width() has no FormattedCharSequence overload.
		text(g, s, cx - font().width(s) / 2, y, colour, shadow);
	}

	/** Right-aligned against {@code rx}. */
	public static void right(final GuiGraphicsExtractor g, final String s, final int rx, final int y,
			final int colour, final boolean shadow) {
		text(g, s, rx - width(s), y, colour, shadow);
	}

	// Paragraphs

	/** {@code text} wrapped to {@code width}. */
	public static List<FormattedCharSequence> wrap(
			final FormattedText text, final int width) {
		// The width is raised to at least 1, so a zero or negative width still splits rather than
		// passing a non-positive width to the font.
		return font().split(text, Math.max(1, width));
	}

	/**
	 * Draw wrapped text top-down from {@code y}, returning the y below the last line.
	 *
	 * @param x the left text edge, or - when {@code centred} - the horizontal centre of every line.
	 */
	public static int paragraph(final GuiGraphicsExtractor g, final FormattedText text,
			final int x, final int y, final int width, final int colour, final boolean shadow, final boolean centred) {
		int drawn = y;
		for (final FormattedCharSequence line : wrap(text, width)) {
			if (centred) centred(g, line, x, drawn, colour, shadow);
			else text(g, line, x, drawn, colour, shadow);
			// Each line advances by the font's line height, so empty text returns y unchanged.
			drawn += font().lineHeight;
		}
		return drawn;
	}

	/**
	 * Draw {@code text} wrapped into the {@code width x height} area at {@code x y}, leaving 5 pixels of padding on
	 * each side. The whole block is centred vertically in the area; the fractional part of that offset is carried
	 * by the pose.
	 *
	 * @param centred centres every line horizontally in the area; otherwise left-aligns at {@code x + 5}.
	 */
	public static void block(final GuiGraphicsExtractor g, final String text, final int x, final int y,
			final int width, final int height, final int colour, final boolean shadow, final boolean centred) {
		// Width minus 10 leaves the 5-pixel padding on both sides.
		final List<FormattedCharSequence> lines = wrap(Component.literal(text), width - 10);
		final int line = font().lineHeight;
		// Example: height 40 with three 9-pixel lines leaves 13, so top = y + 6.5.
		final float top = y + (height - line * lines.size()) / 2f;
		final Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		// The integer part goes into each line's y and the remainder into the pose, so together
		// they land on top exactly. A negative top works as well: -6 plus -0.5.
		pose.translate(0, top - (int) top); //fractional offset carried in the pose
		for (int i = 0; i < lines.size(); i++) {
			final FormattedCharSequence glyphs = lines.get(i);
			// Centring uses the full width, while left alignment sits at the 5-pixel padding.
			final int lx = centred ? x + (width - font().width(glyphs)) / 2 : x + 5;
			text(g, glyphs, lx, (int) top + i * line, colour, shadow);
		}
		pose.popMatrix();
	}

	/**
	 * {@code text} rotated 90 degrees and set on {@code (cx, cy)}: {@code upward} reads bottom-to-top (rotated {@code -90}
	 * degrees), otherwise top-to-bottom. The pose carries the turn, so the fractional centre reaches the glyphs whole.
	 */
	public static void turned(final GuiGraphicsExtractor g, final String text, final float cx,
			final float cy, final boolean upward, final int colour, final boolean shadow) {
		final Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		pose.translate(cx, cy);
		// Screen y points down, so +90 degrees reads top-to-bottom and -90 degrees reads
		// bottom-to-top.
		pose.rotate((float) (upward ? -Math.PI / 2 : Math.PI / 2));
		// Offset by half the width and half the line height, both integer-halved, so the text's
		// middle sits on the pivot.
		text(g, text, -width(text) / 2, -font().lineHeight / 2, colour, shadow);
		pose.popMatrix();
	}

	// Elision

	/** {@code s} shortened to {@code widthPx} with {@code ellipsis} appended when it does not fit. */
	public static String fit(final String s, final int widthPx, final String ellipsis) {
		// Text that fits comes back unchanged, with no ellipsis.
		if (width(s) <= widthPx) return s;
		// When the ellipsis is wider than the space, the result is the ellipsis alone, which can
		// still exceed widthPx.
		return font().plainSubstrByWidth(s, Math.max(0, widthPx - width(ellipsis))) + ellipsis;
	}

}
