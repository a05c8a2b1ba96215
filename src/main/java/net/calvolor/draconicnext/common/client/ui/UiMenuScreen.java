package net.calvolor.draconicnext.common.client.ui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * The base of the mod's menu screens: a container screen with the toolkit's {@link Overlays overlay stack},
 * {@link Hints hover hints}, a tick counter and two paint hooks.
 *
 * <h2>Drawing</h2>
 * <ol>
 *   <li>the vanilla backdrop, then {@link #paintBack} (the panel, in absolute coordinates from
 *       {@link #leftPos}/{@link #topPos});</li>
 *   <li>the widgets and the slots;</li>
 *   <li>{@link #paintFront}, over the widgets;</li>
 *   <li>the open overlays, each on a layer of its own.</li>
 * </ol>
 * The vanilla title and inventory labels are not drawn: every screen lays out its own title. While an overlay
 * covers the pointer, what lies beneath it sees the pointer as gone, so no slot or button under it lights up or
 * shows its tip.
 *
 * <h2>Ticking</h2>
 * Every container tick counts {@link #ticks}, advances the {@link Button} tip delays, the hints and the
 * overlays, then calls {@link #refresh()}, where screens follow the menu's synced data.
 *
 * <h2>Input</h2>
 * Mouse, key and character input goes to the top overlay first; what it claims stops there. Escape closes the
 * top overlay rather than the screen, and the inventory key does not close the screen while a text box is
 * being typed into.
 */
public abstract class UiMenuScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    /** Where the pointer is sent while an overlay covers it: off every widget and slot. */
    private static final int NOWHERE = -10_000;

    /** Panels and pop-ups opened over the screen. */
    protected final Overlays overlays = new Overlays();
    /** Hover tips for whatever has no button; rebuilt with the widgets, so {@link #init()} adds them afresh. */
    protected final Hints hints = new Hints();
    /** Container ticks since the screen opened. */
    protected int ticks;

    protected UiMenuScreen(M menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(menu, inventory, title);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    // Hooks

    /** Draws the panel behind the widgets and slots. */
    protected abstract void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    /** Draws over the widgets and slots, below any overlay. */
    protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** Called once per container tick, after the clocks have advanced; screens follow the synced menu here. */
    protected void refresh() {
    }

    /** Clicks one of the menu's buttons: the id arrives at the server menu's {@code clickMenuButton}. */
    protected void sendButton(int id) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Screen areas outside the panel that the screen draws on, each {@code {x, y, w, h}}, so a recipe viewer
     * keeps clear of them. By default the open overlay's rectangle.
     */
    public List<int[]> extraAreas() {
        Overlay top = overlays.top();
        return top == null ? List.of() : List.<int[]>of(new int[]{top.x, top.y, top.width, top.height});
    }

    // Widgets

    /** The hints and overlays belong to the widget layout and go with it; a rebuild adds them afresh. */
    @Override
    protected void clearWidgets() {
        super.clearWidgets();
        hints.clear();
        overlays.closeAll();
    }

    // Ticking

    @Override
    protected void containerTick() {
        super.containerTick();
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
        // The hints claim the frame's tip before the slots and buttons do.
        hints.paint(g, mouseX, mouseY, !covered);
        // Beneath an overlay nothing is hovered; a carried stack keeps following the real pointer.
        boolean hide = covered && menu.getCarried().isEmpty();
        int x = hide ? NOWHERE : mouseX;
        int y = hide ? NOWHERE : mouseY;
        super.extractRenderState(g, x, y, partialTick);
        paintFront(g, x, y, partialTick);
        overlays.paint(g, mouseX, mouseY, partialTick);
    }

    /** The vanilla title and inventory captions are left out; each screen draws its own. */
    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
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
        // A text box being typed into keeps every key but escape, so the inventory key types instead of closing.
        if (!event.isEscape() && getFocused() instanceof EditBox box && box.isVisible() && box.canConsumeInput()) {
            box.keyPressed(event);
            return true;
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
