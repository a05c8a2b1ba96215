package net.calvolor.draconicnext.common.client.ui;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * The shared panel, slot and gauge drawing, taken from the mod's 256x256 GUI sheets.
 */
public final class Chrome {

    private Chrome() {}

    /** Panel sheet for the nine-slice background. */
    public static final Sheet PANEL = Sheet.gui("bc/base_gui");
    /** Widget sheet holding the 18 px slot frame. */
    public static final Sheet WIDGETS = Sheet.gui("bc/bc_widgets");
    /** Gauge sheet: the shell at u 0, the fill at u 14. */
    public static final Sheet GAUGE = Sheet.gui("bc/energy_gui");
    /** Sheet holding the 18 px frame stretched by {@link #frameSlot}. */
    public static final Sheet FRAMES = Sheet.gui("bc/modular_gui");

    /** Width of the vertical gauge shell, edges included. */
    public static final int GAUGE_WIDTH = 14;

    private static final int CORNER = 4;

    /** A nine-slice panel: fixed 4 px corners, stretched edges and middle. */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // The middle spans w - 8: a 100 px wide panel gets a 92 px middle.
        int mw = w - CORNER * 2;
        int mh = h - CORNER * 2;
        int s = 256;
        // Right and bottom pieces come from u/v 252, the last 4 px of the 256 px sheet.
        int far = s - CORNER;

        PANEL.draw(g, x, y, 0, 0, CORNER, CORNER);
        PANEL.draw(g, x + CORNER, y, CORNER, 0, mw, CORNER);
        PANEL.draw(g, x + w - CORNER, y, far, 0, CORNER, CORNER);
        PANEL.draw(g, x, y + CORNER, 0, CORNER, CORNER, mh);
        PANEL.draw(g, x + CORNER, y + CORNER, CORNER, CORNER, mw, mh);
        PANEL.draw(g, x + w - CORNER, y + CORNER, far, CORNER, CORNER, mh);
        PANEL.draw(g, x, y + h - CORNER, 0, far, CORNER, CORNER);
        PANEL.draw(g, x + CORNER, y + h - CORNER, CORNER, far, mw, CORNER);
        PANEL.draw(g, x + w - CORNER, y + h - CORNER, far, far, CORNER, CORNER);
    }

    /** One 18 px slot frame with its top-left cell at ({@code x},{@code y}). */
    public static void slot(GuiGraphicsExtractor g, int x, int y) {
        WIDGETS.draw(g, x, y, 138, 0, 18, 18);
    }

    /** The standard 9 wide, 4 row player inventory grid, top-left cell at ({@code x},{@code y}). */
    public static void inventory(GuiGraphicsExtractor g, int x, int y) {
        for (int i = 0; i < 36; i++) {
            int row = i / 9;
            int sx = x + (i % 9) * 18;
            // Rows 0 to 2 step 18 px; the hotbar row sits at 58, 4 px below where a fourth row
            // would be (54).
            int sy = row < 3 ? y + row * 18 : y + 58;

            slot(g, sx, sy);
        }
    }

    /** The 9x4 inventory grid centred on {@code centreX}. */
    public static void inventoryCentred(GuiGraphicsExtractor g, int centreX, int y) {
        // 81 is half the grid width, 9 * 18 = 162.
        inventory(g, centreX - 81, y);
    }

    /** The 18x18 frame from the frames sheet, stretched to the given size. */
    public static void frameSlot(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        FRAMES.stretch(g, x, y, w, h, 0, 0, 18, 18);
    }

    /**
     * The vertical gauge shell with its fill rising from the bottom, {@code length} px long;
     * the horizontal form is the same gauge rotated a quarter turn.
     * {@code fill} is clamped 0..1.
     */
    public static void gauge(GuiGraphicsExtractor g, int x, int y, int length, boolean horizontal, float fill) {
        // The fill spans the inside of the 1 px top and bottom edges: length 50 at fill 0.5 gives
        // 24 px.
        int fillPx = Math.round(Math.clamp(fill, 0f, 1f) * (length - 2));
        Matrix3x2fStack pose = g.pose();

        pose.pushMatrix();
        pose.translate(x, y);

        if (horizontal) {
            // rotate the vertical shell to run along the track
            pose.translate(length, 0);
            pose.rotate((float) (Math.PI / 2));
        }

        // shell body, then its 1 px bottom edge
        GAUGE.draw(g, 0, 0, 0, 0, GAUGE_WIDTH, length - 1);
        // The bottom edge comes from v 255, the last row of the sheet, so the shell can end at any
        // length.
        GAUGE.draw(g, 0, length - 1, 0, 255, GAUGE_WIDTH, 1);
        // the fill rises from the gauge bottom
        GAUGE.draw(g, 1, length - 1 - fillPx, 14, length - 1 - fillPx, GAUGE_WIDTH - 2, fillPx);

        pose.popMatrix();
    }

    /** How full a store reads, 0..1, safe against a zero capacity. */
    public static float fraction(long stored, long limit) {
        // A capacity of 0 or less reads empty; stored above the limit reads full.
        return limit <= 0 ? 0f : (float) Math.clamp((double) stored / (double) limit, 0d, 1d);
    }

    /** The hover text of an energy gauge: title, compact amounts, exact RF. */
    public static List<Component> gaugeText(long stored, long limit) {
        return List.of(
                Component.literal(Fmt.LABEL + Fmt.tr("gui.de.energyStorage.txt")),
                Component.literal(Fmt.VALUE + Fmt.compact(stored) + " / " + Fmt.compact(limit)),
                Component.literal(ChatFormatting.GRAY + "[" + Fmt.grouped(stored) + " RF]"));
    }
}
