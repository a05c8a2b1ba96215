package net.calvolor.draconicnext.common.client.ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The base of the mod's plain (menu-less) screens, the counterpart of {@link UiMenuScreen}: the
 * {@link Overlays overlay stack}, {@link Hints hover hints}, a tick counter and the two paint hooks.
 *
 * <p>Drawing runs: the vanilla backdrop, {@link #paintBack}, the widgets, {@link #paintFront}, then the open
 * overlays. A screen that paints everything itself may override {@link #extractBackground} instead. Every
 * tick counts {@link #ticks}, advances the {@link Button} tip delays, the hints and the overlays, then calls
 * {@link #refresh()}. Input reaches the top overlay first, and escape closes that overlay rather than the screen.
 *
 * <p>{@link #init()} need not call {@code super.init()}: the hints and overlays are cleared with the widgets,
 * before {@code init()} runs.
 */
public abstract class UiScreen extends Screen {

    /** Where the pointer is sent while an overlay covers it: off every widget. */
    private static final int NOWHERE = -10_000;

    /** Panels and pop-ups opened over the screen. */
    protected final Overlays overlays = new Overlays();
    /** Hover tips for whatever has no button; re-added by {@link #init()}. */
    protected final Hints hints = new Hints();
    /** Ticks since the screen opened. */
    protected int ticks;

    protected UiScreen(Component title) {
        super(title);
    }

    // Hooks

    /** Draws behind the widgets, over the vanilla backdrop. */
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** Draws over the widgets, below any overlay. */
    protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** Called once per tick, after the clocks have advanced. */
    protected void refresh() {
    }

    // Widgets

    /** The hints and overlays belong to the widget layout and go with it. */
    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        hints.clear();
        overlays.closeAll();
    }

    // Ticking

    @Override
    public void tick() {
        super.tick();
        ticks++;
        for (GuiEventListener child : List.copyOf(children())) {
            if (child instanceof Button button) {
                button.tick();
            }
        }
        hints.tick();
        overlays.tick();
        refresh();
    }

    // Drawing

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        paintBack(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        boolean covered = overlays.covers(mouseX, mouseY);
        hints.paint(g, mouseX, mouseY, !covered);
        // Beneath an overlay nothing is hovered.
        int x = covered ? NOWHERE : mouseX;
        int y = covered ? NOWHERE : mouseY;
        super.extractRenderState(g, x, y, partialTick);
        paintFront(g, x, y, partialTick);
        overlays.paint(g, mouseX, mouseY, partialTick);
    }

    // Input: the top overlay first

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (overlays.isOpen() && overlays.mouseClicked(event, doubleClick)) {
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (overlays.isOpen() && overlays.mouseDragged(event, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (overlays.isOpen() && overlays.mouseReleased(event)) {
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (overlays.isOpen() && overlays.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (overlays.isOpen()) {
            if (overlays.keyPressed(event)) {
                return true;
            }
            // Escape takes down the top overlay, not the screen.
            if (event.isEscape()) {
                overlays.top().close();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (overlays.isOpen() && overlays.charTyped(event)) {
            return true;
        }
        return super.charTyped(event);
    }
}
