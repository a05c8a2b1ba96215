package net.calvolor.draconicnext.common.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A hover redirect over a rectangle: the tool tip that must appear when the cursor dwells
 * on something that has no {@link Button}, such as a gauge, a wrapped text block,
 * or a whole strip of status rows.
 *
 * <p>Coordinates are plain fields so a widget that re lays out under the same hint can
 * update {@link #x} / {@link #y} as it moves.
 *
 * <p>The tip shows after {@link #delay(int)} ticks of rest, as {@link Button} tips do,
 * and is withheld while {@link #when(java.util.function.BooleanSupplier) when} is false or the
 * pointer is off the rectangle.
 */
public final class Hint {

    public int x;
    public int y;
    public int width;
    public int height;

    private int delay = 10;
    private final Supplier<List<Component>> lines;
    private BooleanSupplier enabled = () -> true;

    private int rest;
    private boolean over;

    public Hint(int x, int y, int width, int height, Supplier<List<Component>> lines) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.lines = lines;
    }

    /** A redirect showing fixed lines of text. */
    public static Hint text(int x, int y, int width, int height, String... lines) {
        var held = new ArrayList<Component>(lines.length);
        for (String line : lines) {
            held.add(Component.literal(line));
        }

        // The lines are built once; every call returns the same list.
        return new Hint(x, y, width, height, () -> held);
    }

    /** A redirect whose text is rebuilt at render, for a value that changes under the hover. */
    public static Hint strings(int x, int y, int width, int height, Supplier<List<String>> source) {
        return new Hint(x, y, width, height, () -> {
            List<String> text = source.get();
            // A null source passes through as null, which paint treats as no tip.
            if (text == null) {
                return null;
            }

            var held = new ArrayList<Component>(text.size());
            for (String line : text) {
                held.add(Component.literal(line));
            }
            return held;
        });
    }

    /** Ticks the pointer must rest before the tip shows (default 10). */
    public Hint delay(int ticks) {
        this.delay = ticks;
        return this;
    }

    /** The redirect is withheld while this answers false (default: always on). */
    public Hint when(BooleanSupplier enabled) {
        this.enabled = enabled;
        return this;
    }

    /** Move the covered rectangle, for a widget that re lays out under the same hint. */
    public void place(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void tick() {
        rest = over ? rest + 1 : 0;
    }

    /** @param allowed false while something above covers the rectangle. */
    boolean paint(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean allowed) {
        // Evaluated at paint, so tick() counts against the previous frame's hover. Being covered,
        // disabled or off the rectangle clears it, and the dwell restarts on the next tick.
        over = allowed && enabled.getAsBoolean() && Paint.inside(mouseX, mouseY, x, y, width, height);
        if (over && rest >= delay) {
            List<Component> text = lines.get();
            if (text != null && !text.isEmpty()) {
                show(g, text, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /** Shows {@code lines} as a tool tip at once, wrapped when neither side of the pointer has room. */
    public static void show(GuiGraphicsExtractor g, List<Component> lines, int mouseX, int mouseY) {
        Font font = Paint.font();
        int screenW = g.guiWidth();
        int widest = 0;
        for (Component line : lines) {
            widest = Math.max(widest, font.width(line));
        }

        // The tip sits 16 px from the pointer; the left side must also keep a 4 px margin from the
        // screen edge.
        boolean fitsRight = mouseX + 16 + widest <= screenW;
        boolean fitsLeft = mouseX - 16 - widest >= 4;
        if (!fitsRight && !fitsLeft) {
            // neither side fits: wrap to the width of the roomier side
            int wrapAt = Math.max(10, Math.max(mouseX - 20, screenW - mouseX - 16));
            var wrapped = new ArrayList<FormattedCharSequence>();
            for (Component line : lines) {
                // An empty line is kept as one blank row.
                if (line.getString().isEmpty()) {
                    wrapped.add(FormattedCharSequence.EMPTY);
                    continue;
                }

                wrapped.addAll(font.split(line, wrapAt));
            }
            g.setTooltipForNextFrame(font, wrapped, mouseX, mouseY);
            return;
        }

        g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    /** A string-lines variant of {@link #show} for callers holding plain text. */
    public static void showStrings(GuiGraphicsExtractor g, List<String> lines, int mouseX, int mouseY) {
        var held = new ArrayList<Component>(lines.size());
        for (String line : lines) {
            held.add(Component.literal(line));
        }

        show(g, held, mouseX, mouseY);
    }
}
