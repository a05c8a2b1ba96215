package net.calvolor.draconicnext.common.client.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * A sprite sheet: the texture and its full size, for blits that stretch or tint.
 * <p>
 * {@link #draw} blits a region at its own size; {@link #stretch} fills any rect with any u/v sub-rect of the
 * sheet, with a multiply tint. {@link #gui(String)} assumes a {@code 256x256} sheet under {@code textures/gui}.
 */
public record Sheet(Identifier id, int width, int height) {

	public static Sheet gui(final String path) {
		// Defaults to a 256x256 sheet.
		return gui(path, 256, 256);
	}

	public static Sheet gui(final String path, final int width, final int height) {
		// The path is relative to textures/gui with .png appended, so "panel" becomes
		// textures/gui/panel.png under DraconicNext.id.
		return new Sheet(DraconicNext.id("textures/gui/" + path + ".png"), width, height);
	}

	// Blit the region at its own size; UV within the full sheet.
	public void draw(final GuiGraphicsExtractor g, final int dx, final int dy, final int u, final int v, final int w, final int h) {
		// A zero or negative region draws nothing.
		if (w <= 0 || h <= 0) return;
		// The sheet size turns pixel UVs into texture coordinates, so it has to match the real
		// texture or the region is sampled at the wrong place.
		g.blit(RenderPipelines.GUI_TEXTURED, this.id, dx, dy, u, v, w, h, this.width, this.height);
	}

	public void draw(final GuiGraphicsExtractor g, final int dx, final int dy, final int u, final int v,
		final int w, final int h, final int colour) {
		if (w <= 0 || h <= 0) return;
		// Same blit, with colour multiplied into the texels.
		g.blit(RenderPipelines.GUI_TEXTURED, this.id, dx, dy, u, v, w, h, this.width, this.height, colour);
	}

	// Stretch the uw x vh region at (u, v) to fill the w x h rect, with a tint.
	public void stretch(final GuiGraphicsExtractor g, final int dx, final int dy, final int w, final int h,
		final float u, final float v, final int uw, final int vh, final int colour) {
		if (w <= 0 || h <= 0) return;
		// The uw x vh source is scaled to w x h. A 16x16 region drawn at 32x32 is doubled.
		g.blit(RenderPipelines.GUI_TEXTURED, this.id, dx, dy, u, v, w, h, uw, vh, this.width, this.height, colour);
	}

	public void stretch(final GuiGraphicsExtractor g, final int dx, final int dy, final int w, final int h,
		final float u, final float v, final int uw, final int vh) {
		// -1 is 0xFFFFFFFF, an opaque white multiply that leaves the texture unchanged.
		this.stretch(g, dx, dy, w, h, u, v, uw, vh, -1);
	}
}
