package net.calvolor.draconicnext.common.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A panel that sits over the current screen and consumes its input while open.
 *
 * <p>An overlay owns a rectangle ({@link #x} {@link #y} {@link #width} {@link #height}), its own
 * hit boxes through {@link Button} and {@link Hint}, and hooks overriding only the input it
 * wants: mouse buttons, dragging, scrolling, keys and typed characters.
 */
public abstract class Overlay {

    /** The rectangle the overlay occupies and draws over, in gui pixels. */
    public int x;
    public int y;
    public int width;
    public int height;

    /** Whether a click outside the overlay closes it. */
    public boolean dismissOnOutsideClick = true;

    /** Whether consuming a click closes it too, as for a single pick. */
    public boolean closeAfterUse;

    /** The overlay's own hit boxes, ticked and tested before its {@link #click click} runs. */
    protected final List<Button> buttons = new ArrayList<>();

    /** The overlay's own redirects, ticked and painted with it. */
    protected final Hints hints = new Hints();

    /**
     * Null until hosted; close() does nothing while it is null.
     */
    Overlays host;

    protected Overlay(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Adds a button to the overlay's own hit boxes and returns it. */
    protected <B extends Button> B button(B button) {
        this.buttons.add(button);

        return button;
    }

    /** Whether {@code (mouseX, mouseY)} lies in the overlay's rectangle. */
    public boolean covers(double mouseX, double mouseY) {
        return Paint.inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
    }

    /** Closes the overlay and hands input back to what was below. */
    public void close() {
        if (this.host != null) {
            this.host.close(this);
        }
    }

    /** Draws the overlay body; its buttons and redirects are drawn after it. */
    protected abstract void paint(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    // hook for when the overlay closes
    protected void closed() {
    }

    protected void tick() {
    }

    /**
     * A click that reached the overlay past its buttons. Whatever the overlay claims returns true.
     */
    protected boolean click(MouseButtonEvent event, boolean fromDoubleClick) {
        return false;
    }

    /**
     * Dragging through the overlay.
     */
    public boolean drag(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    /** Button-up through the overlay, paired with {@link #drag(MouseButtonEvent, double, double)}. */
    public boolean release(MouseButtonEvent event) {
        return false;
    }

    /** A scroll through the overlay. */
    public boolean scroll(double mouseX, double mouseY, double scrollY) {
        return false;
    }

    /** A key through the overlay. */
    public boolean key(KeyEvent event) {
        return false;
    }

    /** A typed character through the overlay. */
    public boolean typed(CharacterEvent event) {
        return false;
    }

    // orchestrates overlay drawing

    final void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // 1) the overlay body, then its visible buttons
        this.paint(g, mouseX, mouseY, partialTick);
        for (Button button : this.buttons) {
            // Hidden buttons are not drawn; they are still tried for clicks in mouseClicked.
            if (button.visible) {
                button.extractRenderState(g, mouseX, mouseY, partialTick);
            }
        }

        // 2) then its hints
        this.hints.paint(g, mouseX, mouseY, true);
    }

    /**
     * Buttons and hints advance before the overlay's own tick.
     */
    final void tickAll() {
        // 1) Buttons tick before the overlay's tick method do..
        for (Button button : this.buttons) {
            button.tick();
        }

        this.hints.tick();
        // tick overlay lastly
        this.tick();
    }

    final boolean mouseClicked(MouseButtonEvent event, boolean fromDoubleClick) {
        boolean inside = this.covers(event.x(), event.y());

        // a click outside closes a dismissible overlay and is consumed
        if (!inside && this.dismissOnOutsideClick) {
            // The click is consumed, so neither the buttons nor the screen below see it.
            this.close();
            return true;
        }

        // 1) buttons first; iterate a copy since a press may change the list
        boolean claimed = false;

        // Buttons are tried even for an outside click when the overlay is not dismissible, so
        // buttons lying beyond the rectangle still work. The copy lets an action add or remove
        // buttons.
        for (Button button : List.copyOf(this.buttons)) {
            if (button.mouseClicked(event, fromDoubleClick)) {
                claimed = true;
                break;
            }
        }
        // 2) if no button took it, the click handler gets a click inside
        if (!claimed && inside) {
            // click() only ever sees clicks inside the rectangle.
            claimed = this.click(event, fromDoubleClick);
        }

        // A click claimed by a button also closes the overlay here.
        if (claimed && this.closeAfterUse) {
            this.close();
        }

        // 3) the overlay consumes everything that lands inside it, even if unused
        return claimed || inside;
    }
}
