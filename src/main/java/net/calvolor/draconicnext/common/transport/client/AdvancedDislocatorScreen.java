/*
 * The screen keeps no copy of the destinations: data() reads the held item's data on every call,
 * so each frame and each refresh shows whatever the server last synced, and refresh closes the
 * screen once the item is no longer held. Buttons and list clicks send an Action with an index and
 * a number or text, and NameEditor is the overlay that collects text for ADD and RENAME. One
 * Scroller is shared by the list and its track; rowTop and rowAt convert between row index and
 * pixels through its offset. held routes drags to the track only when the press began on it.
 */
package net.calvolor.draconicnext.common.transport.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Hint;
import net.calvolor.draconicnext.common.client.ui.Overlay;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.ScrollTrack;
import net.calvolor.draconicnext.common.client.ui.Scroller;
import net.calvolor.draconicnext.common.client.ui.TextInput;
import net.calvolor.draconicnext.common.client.ui.UiScreen;
import net.calvolor.draconicnext.common.item.DislocatorDestination;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorData;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorItem;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorPayload;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorPayload.Action;

import org.lwjgl.glfw.GLFW;

/**
 * The advanced dislocator's destination list, read every frame from the held item's synced data: the named
 * destinations with the selection and lock state, the fuel and the cost of a trip to the selection. A click
 * selects a destination, a double click travels there; the buttons add one here, rename, re-set to here,
 * remove, lock, move, refuel and travel. Every edit is a {@link AdvancedDislocatorPayload} that the server
 * checks against the held item.
 */
public final class AdvancedDislocatorScreen extends UiScreen {
    /**
     * Layout in GUI pixels, relative to left() and top().
     */
    private static final int PANEL_W = 262, PANEL_H = 204;
    private static final int LIST_X = 6, LIST_Y = 20, LIST_W = 152, LIST_H = 146;
    private static final int SIDE_X = 164, SIDE_W = 92;
    private static final int ROW = 12;
    /**
     * SELECTED and HOVERED carry alpha in their top byte, so they tint the row rather than cover
     * it.
     */
    private static final int NAME = 0xFFFFFF, LOCKED = 0xFFAA00, SELECTED = 0x5000C000, HOVERED = 0x30FFFFFF;

    /**
     * The viewport is the list height minus its 1-pixel borders, 144 pixels.
     */
    private final Scroller scroller = new Scroller(LIST_H - 2);
    private ScrollTrack track;
    private Button add, rename, setHere, remove, lock, up, down, teleport;
    /**
     * The selection index last scrolled into view; -1 makes the next refresh reveal whatever is
     * selected.
     */
    private int revealed = -1;
    /** The row the last click landed on, so a double click travels even before the selection syncs back. */
    private int clicked = -1;
    /**
     * Set when a press lands on the scroll track, so later drags go to it until release.
     */
    private boolean held;

    public AdvancedDislocatorScreen() {
        super(Component.translatable("item.draconicnext.dislocator_advanced"));
    }

    private ItemStack stack() {
        // With no player the stack is empty, and data() then falls back to EMPTY.
        return minecraft.player == null ? ItemStack.EMPTY : AdvancedDislocatorItem.held(minecraft.player);
    }

    private AdvancedDislocatorData data() {
        ItemStack stack = stack();
        return stack.isEmpty() ? AdvancedDislocatorData.EMPTY : AdvancedDislocatorItem.data(stack);
    }

    private int left() {
        // Integer division centres the panel, rounding down on odd leftover widths.
        return (width - PANEL_W) / 2;
    }

    private int top() {
        return (height - PANEL_H) / 2;
    }

    /**
     * The number carries the lock flag, the move direction or the shift state, depending on the
     * action.
     */
    private static void send(Action action, int index, int value) {
        DraconicNext.platform().sendToServer(AdvancedDislocatorPayload.of(action, index, value));
    }

    /**
     * Text actions send 0 as the number.
     */
    private static void send(Action action, int index, String text) {
        DraconicNext.platform().sendToServer(new AdvancedDislocatorPayload(action, index, 0, text));
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    protected void init() {
        // Side buttons stack down from the list top, 14 pixels tall at a 16-pixel pitch.
        int x = left() + SIDE_X, y = top() + LIST_Y;
        track = new ScrollTrack(left() + LIST_X + LIST_W - 10, top() + LIST_Y + 1, 10, LIST_H - 2, scroller);
        add = side(x, y, SIDE_W, "gui.draconicnext.dislocator.add")
                .onPress(() -> overlays.openOnly(new NameEditor(-1, "")));
        rename = side(x, y + 16, SIDE_W, "gui.draconicnext.dislocator.rename")
                .onPress(() -> {
                    AdvancedDislocatorData.Entry entry = data().selectedEntry();
                    // Renaming starts from the selected entry's current name.
                    if (entry != null) overlays.openOnly(new NameEditor(data().selected(), entry.name()));
                });
        setHere = side(x, y + 32, SIDE_W, "gui.draconicnext.dislocator.set_here")
                .onPress(() -> send(Action.SET_HERE, data().selected(), 0));
        remove = side(x, y + 48, SIDE_W, "gui.draconicnext.dislocator.remove")
                .onPress(() -> send(Action.REMOVE, data().selected(), 0));
        // The label is left blank here because the supplier below chooses Lock or Unlock from the
        // selected entry on each draw.
        lock = side(x, y + 64, SIDE_W, "")
                .label(() -> {
                    AdvancedDislocatorData.Entry entry = data().selectedEntry();
                    return Fmt.tr(entry != null && entry.locked()
                            ? "gui.draconicnext.dislocator.unlock" : "gui.draconicnext.dislocator.lock");
                })
                .onPress(() -> {
                    AdvancedDislocatorData.Entry entry = data().selectedEntry();
                    // Sends 1 to lock an unlocked entry and 0 to unlock a locked one.
                    if (entry != null) send(Action.LOCK, data().selected(), entry.locked() ? 0 : 1);
                });
        // The move buttons split the column into two halves with a 2-pixel gap; up sends 1, down
        // sends 0.
        up = addRenderableWidget(Button.vanilla(x, y + 80, SIDE_W / 2 - 1, 14, "\u25B2")
                .tooltip(Component.translatable("gui.draconicnext.dislocator.move_up"))
                .onPress(() -> send(Action.MOVE, data().selected(), 1)));
        down = addRenderableWidget(Button.vanilla(x + SIDE_W / 2 + 1, y + 80, SIDE_W / 2 - 1, 14, "\u25BC")
                .tooltip(Component.translatable("gui.draconicnext.dislocator.move_down"))
                .onPress(() -> send(Action.MOVE, data().selected(), 0)));
        side(x, y + 100, SIDE_W, "gui.draconicnext.dislocator.add_fuel")
                .tooltip(Component.translatable("gui.draconicnext.dislocator.add_fuel.info"))
                .onPress(() -> send(Action.ADD_FUEL, 0, minecraft.hasShiftDown() ? 1 : 0));
        teleport = side(x, y + 116, SIDE_W, "gui.draconicnext.dislocator.teleport")
                .tooltip(Component.translatable("gui.draconicnext.dislocator.teleport.info"))
                .onPress(() -> travel(data().selected()));
        // init also runs on resize, so resetting this makes refresh scroll the selection back into
        // view.
        revealed = -1;
        refresh();
    }

    private Button side(int x, int y, int width, String key) {
        // An empty key stays an empty label instead of being translated.
        return addRenderableWidget(Button.vanilla(x, y, width, 14, key.isEmpty() ? "" : Fmt.tr(key)).fitLabel());
    }

    /** Travels to a destination; the screen closes, the server reports a shortfall in the action bar. */
    private void travel(int index) {
        // Checks the index against current data, so with nothing selected nothing is sent and the
        // screen stays open.
        if (data().entry(index) == null) return;
        send(Action.TELEPORT, index, 0);
        // The screen closes right after sending, without waiting for the server's answer.
        onClose();
    }

    @Override
    protected void refresh() {
        // Once the dislocator is no longer held, the screen closes and nothing else is updated.
        if (stack().isEmpty()) {
            onClose();
            return;
        }
        AdvancedDislocatorData data = data();
        int count = data.destinations().size();
        AdvancedDislocatorData.Entry entry = data.selectedEntry();
        // A locked entry cannot be renamed, re-set or removed, but it can still be unlocked, moved
        // and travelled to.
        boolean editable = entry != null && !entry.locked();
        // Adding stops at MAX_DESTINATIONS, even with no selection.
        add.disabled = count >= AdvancedDislocatorData.MAX_DESTINATIONS;
        rename.disabled = !editable;
        setHere.disabled = !editable;
        remove.disabled = !editable;
        lock.disabled = entry == null;
        // Up is off at index 0 and down is off at the last index, so a MOVE never points past
        // either end.
        up.disabled = entry == null || data.selected() <= 0;
        down.disabled = entry == null || data.selected() >= count - 1;
        teleport.disabled = entry == null;
        // Content height is 12 pixels per row, e.g. 20 destinations give 240 pixels against the
        // 144-pixel viewport.
        scroller.content(count * ROW, ROW * 3);
        // Keep a selection made elsewhere (scrolling the item, moving an entry) in sight.
        if (data.selected() != revealed) {
            revealed = data.selected();
            // Scrolls only when a real entry is selected; revealed still records -1 so a later
            // selection triggers a reveal.
            if (entry != null) scroller.reveal(revealed * ROW, ROW);
        }
    }

    private int rowTop(int index) {
        // Row i's top is the list top, plus the 1-pixel border, plus i rows, minus the scroll
        // offset; with offset 24, row 2 sits at the first visible line.
        return top() + LIST_Y + 1 + index * ROW - scroller.offset();
    }

    private boolean overList(double mouseX, double mouseY) {
        // The hit area leaves out the borders and the 10-pixel track, giving 140 pixels of width.
        return Paint.inside(mouseX, mouseY, left() + LIST_X + 1, top() + LIST_Y + 1, LIST_W - 12, LIST_H - 2);
    }

    /** The destination row under the pointer, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        if (!overList(mouseX, mouseY)) return -1;
        // The inverse of rowTop: 30 pixels below the first line with offset 12 gives floor(42 /
        // 12) = 3; floor keeps points above the first row negative so they are rejected.
        int index = (int) Math.floor((mouseY - (top() + LIST_Y + 1) + scroller.offset()) / ROW);
        return index >= 0 && index < data().destinations().size() ? index : -1;
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = left(), y = top();
        Chrome.panel(g, x, y, PANEL_W, PANEL_H);
        Paint.box(g, x + LIST_X, y + LIST_Y, LIST_W, LIST_H, 0x30000000, 0xFF000000);
    }

    @Override
    protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = left(), y = top();
        ItemStack stack = stack();
        AdvancedDislocatorData data = data();
        // Falls back to the screen title when no stack is held.
        Paint.centred(g, stack.isEmpty() ? title : stack.getHoverName(), x + PANEL_W / 2, y + 6, Fmt.TITLE, true);

        List<AdvancedDislocatorData.Entry> list = data.destinations();
        // Hover is ignored while an overlay is open, so no row highlight or tooltip shows behind
        // it.
        int hovered = overlays.isOpen() ? -1 : rowAt(mouseX, mouseY);
        // Clips rows to the list interior so partly scrolled rows are cut at the borders.
        g.enableScissor(x + LIST_X + 1, y + LIST_Y + 1, x + LIST_X + LIST_W - 1, y + LIST_Y + LIST_H - 1);
        for (int i = 0; i < list.size(); i++) {
            int top = rowTop(i);
            // Rows entirely outside the list are skipped.
            if (top + ROW < y + LIST_Y || top > y + LIST_Y + LIST_H) continue;
            AdvancedDislocatorData.Entry entry = list.get(i);
            // The selected highlight replaces the hover highlight on the same row.
            if (i == data.selected()) Paint.fill(g, x + LIST_X + 1, top, LIST_W - 12, ROW, SELECTED);
            else if (i == hovered) Paint.fill(g, x + LIST_X + 1, top, LIST_W - 12, ROW, HOVERED);
            // Names are cut to fit the row, ending in "..".
            String name = Paint.fit(entry.name(), LIST_W - 20, "..");
            Paint.text(g, name, x + LIST_X + 4, top + 2, entry.locked() ? LOCKED : NAME, true);
        }
        if (list.isEmpty()) {
            Paint.block(g, Fmt.tr("gui.draconicnext.dislocator.empty"), x + LIST_X, y + LIST_Y, LIST_W, LIST_H,
                    0xA0A0A0, false, true);
        }
        g.disableScissor();
        // Drawn after the scissor is lifted so the track is never clipped.
        track.extractRenderState(g, mouseX, mouseY, partialTick);

        // Fuel and trip cost under the list.
        int fuel = data.fuel();
        Paint.text(g, Fmt.tr("info.teleporterInfFuel.txt") + " " + fuel + " / " + AdvancedDislocatorData.MAX_FUEL,
                x + LIST_X + 2, y + LIST_Y + LIST_H + 5, 0xFFFFFF, true);
        if (data.selectedEntry() != null && minecraft.player != null) {
            // The trip cost shows green when the current fuel covers it and red when it does not.
            int cost = AdvancedDislocatorItem.selectedCost(stack, minecraft.player);
            Paint.text(g, Fmt.tr("gui.draconicnext.dislocator.cost") + " " + cost,
                    x + LIST_X + 2, y + LIST_Y + LIST_H + 17, cost <= fuel ? 0x55FF55 : 0xFF5555, true);
        }

        // A hovered destination shows where it leads.
        if (hovered >= 0) {
            AdvancedDislocatorData.Entry entry = list.get(hovered);
            DislocatorDestination to = entry.destination();
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(entry.name()).withStyle(entry.locked() ? ChatFormatting.GOLD : ChatFormatting.WHITE));
            // Coordinates are floored to block positions, so -0.5 shows as -1.
            lines.add(Component.literal((int) Math.floor(to.x()) + ", " + (int) Math.floor(to.y()) + ", "
                    + (int) Math.floor(to.z())).withStyle(ChatFormatting.GRAY));
            lines.add(Component.literal(to.dimension().identifier().toString()).withStyle(ChatFormatting.DARK_GRAY));
            if (entry.locked()) lines.add(Component.translatable("gui.draconicnext.dislocator.locked").withStyle(ChatFormatting.GOLD));
            Hint.show(g, lines, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // With an overlay open, the click goes to the default handling and never touches the list
        // or track.
        if (overlays.isOpen()) return super.mouseClicked(event, doubleClick);
        if (track.mouseClicked(event, doubleClick)) {
            held = true;
            return true;
        }
        // Only the left button picks rows.
        int row = event.button() == 0 ? rowAt(event.x(), event.y()) : -1;
        if (row >= 0) {
            // The double click must land on the row the previous click chose; clicked is compared
            // because the synced selection may still be the old one.
            if (doubleClick && row == clicked) {
                travel(row);
            } else {
                clicked = row;
                // Only a request: the highlight moves once the server's change syncs back.
                send(Action.SELECT, row, 0);
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drags go to the track only when the press began on it.
        if (held && track.mouseDragged(event, dx, dy)) return true;
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (held) {
            held = false;
            // Release always ends a track drag, wherever the pointer is.
            track.onRelease(event);
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls only over the list, including its track, and only while no overlay is
        // open; the shift state is passed to the scroller.
        if (!overlays.isOpen() && Paint.inside(mouseX, mouseY, left() + LIST_X, top() + LIST_Y, LIST_W, LIST_H)
                && scroller.wheel(scrollY, minecraft.hasShiftDown())) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** The typed-name box: with no index it adds a destination here, otherwise it renames that one. */
    private final class NameEditor extends Overlay {
        /**
         * Index -1 means the typed name becomes a new destination; any other index is renamed.
         */
        private final TextInput field;
        private final int index;

        NameEditor(int index, String name) {
            // A 32-pixel-tall box centred vertically over the list.
            super(left() + LIST_X + 6, top() + LIST_Y + LIST_H / 2 - 16, LIST_W - 12, 32);
            this.index = index;
            // The field leaves 32 pixels on the right for the OK button, and its length is capped
            // at MAX_NAME.
            field = new TextInput(x + 4, y + 14, width - 32, 14, true).maxLength(AdvancedDislocatorData.MAX_NAME);
            field.setValue(name);
            field.setFocused(true);
            button(Button.vanilla(x + width - 26, y + 14, 22, 14, "OK").onPress(this::submit));
        }

        private void submit() {
            // Whitespace is stripped, so a name of only spaces closes the editor without sending
            // anything.
            String name = field.getValue().strip();
            close();
            if (name.isEmpty()) return;
            if (index < 0) send(Action.ADD, 0, name);
            else send(Action.RENAME, index, name);
        }

        @Override
        protected void paint(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            Paint.box(g, x, y, width, height, 0xF0202020, 0xFF000000);
            Paint.text(g, Fmt.tr(index < 0 ? "gui.draconicnext.dislocator.add" : "gui.draconicnext.dislocator.rename"),
                    x + 4, y + 3, 0xFFFFFF, true);
            field.extractRenderState(g, mouseX, mouseY, partialTick);
        }

        @Override
        protected boolean click(MouseButtonEvent event, boolean doubleClick) {
            // A click inside the field focuses it; a click elsewhere unfocuses it and is not
            // consumed.
            boolean inField = field.isMouseOver(event.x(), event.y());
            field.setFocused(inField);
            if (inField) field.mouseClicked(event, doubleClick);
            return inField;
        }

        @Override
        public boolean key(KeyEvent event) {
            // Enter and keypad Enter submit the same way the OK button does.
            if (field.isFocused() && (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)) {
                submit();
                return true;
            }
            // While focused, every key but Escape is kept from the screen, so typing cannot
            // trigger screen shortcuts while Escape still closes.
            return field.isFocused() && !event.isEscape() && (field.keyPressed(event) || field.canConsumeInput());
        }

        @Override
        public boolean typed(CharacterEvent event) {
            return field.isFocused() && field.charTyped(event);
        }
    }
}
