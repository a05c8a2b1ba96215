/*
 * menu.view() holds the latest CrystalFlowPayload; accept stores each incoming one in the matching
 * open menu. refresh compares that view with built and rebuilds rows and rowButtons only when the
 * links, receivers, their sides or the wireless flag change. Flow numbers therefore update every
 * frame without recreating buttons. rows and rowButtons are parallel lists indexed alike, with
 * null buttons on headings. The unlink buttons are not registered widgets: this screen places them
 * by the scroll offset each frame, ticks them and passes them clicks inside the list itself.
 */
package net.calvolor.draconicnext.common.wireless.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.ScrollTrack;
import net.calvolor.draconicnext.common.client.ui.Scroller;
import net.calvolor.draconicnext.common.client.ui.UiMenuScreen;
import net.calvolor.draconicnext.common.wireless.CrystalFlowPayload;
import net.calvolor.draconicnext.common.wireless.CrystalMenu;
import net.calvolor.draconicnext.common.wireless.CrystalNode;
import net.calvolor.draconicnext.common.wireless.WirelessCrystalBlockEntity;

/**
 * The energy crystal panel shared by relay, IO and wireless crystals: the crystal's links and, on a
 * wireless crystal, its receivers, each with its live flow and a button that unlinks it, plus buttons
 * clearing all links or all receivers. The rows follow {@link CrystalMenu#view()}, which the server
 * refreshes through {@link CrystalFlowPayload}; every control is a menu button ({@link CrystalMenu}'s ids).
 */
public final class CrystalScreen extends UiMenuScreen<CrystalMenu> {
    /**
     * List geometry in pixels from leftPos/topPos; each row is 11 pixels tall.
     */
    private static final int LIST_X = 6, LIST_Y = 30, LIST_W = 208, LIST_H = 118;
    private static final int ROW = 11;
    private static final int HEADER = 0xFFFF, LINK = 0xFFFFFF, RECEIVER = 0xFFAAAA, FLOW = 0x55FF55, IDLE = 0x808080;

    /** One list line: a heading ({@code button < 0}) or an entry that the button id unlinks. */
    private record Row(String label, int colour, int button, boolean receiver, int index) {
        /**
         * Headings carry button -1 and index -1.
         */
        boolean heading() { return button < 0; }
    }

    /**
     * The viewport is the list height minus its borders, 116 pixels.
     */
    private final Scroller scroller = new Scroller(LIST_H - 2);
    private final List<Row> rows = new ArrayList<>();
    /**
     * One slot per row, null for a heading, so index i always pairs with rows.get(i).
     */
    private final List<Button> rowButtons = new ArrayList<>();
    private ScrollTrack track;
    private Button clearLinks;
    private Button clearReceivers;
    /** The view the rows were built from; rebuilt when its links or receivers change. */
    private CrystalFlowPayload built;
    /**
     * Set when a press lands on the scroll track, so drags go to it until release.
     */
    private boolean held;

    public CrystalScreen(CrystalMenu menu, Inventory inventory, Component title) {
        // A 220 by 176 panel.
        super(menu, inventory, title, 220, 176);
    }

    /** Hands a flow snapshot to the open crystal menu it was sent for. */
    public static void accept(CrystalFlowPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Payloads are applied only when the player's open menu is a CrystalMenu with the same
        // containerId, so a snapshot arriving after another menu opened is dropped.
        if (minecraft.player != null && minecraft.player.containerMenu instanceof CrystalMenu menu
                && menu.containerId == payload.containerId()) {
            menu.accept(payload);
        }
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos, y = topPos;
        track = new ScrollTrack(x + LIST_X + LIST_W - 10, y + LIST_Y + 1, 10, LIST_H - 2, scroller);
        clearLinks = addRenderableWidget(Button.vanilla(x + LIST_X, y + imageHeight - 22, 100, 14,
                Fmt.tr("gui.draconicnext.crystal.clear_links"))
                .fitLabel()
                .onPress(() -> sendButton(CrystalMenu.CLEAR_LINKS))
                .tooltip(Component.translatable("gui.draconicnext.crystal.clear_links.info")));
        clearReceivers = addRenderableWidget(Button.vanilla(x + LIST_X + LIST_W - 100, y + imageHeight - 22, 100, 14,
                Fmt.tr("gui.draconicnext.crystal.clear_receivers"))
                .fitLabel()
                .onPress(() -> sendButton(CrystalMenu.CLEAR_RECEIVERS))
                .tooltip(Component.translatable("gui.draconicnext.crystal.clear_receivers.info")));
        // Clearing built forces refresh to rebuild the rows, since init runs again on resize.
        built = null;
        refresh();
    }

    @Override
    protected void refresh() {
        CrystalFlowPayload view = menu.view();
        // Flows are not compared, so a flow-only change keeps the existing rows and buttons.
        if (built == null || !view.links().equals(built.links()) || !view.receivers().equals(built.receivers())
                || !view.receiverSides().equals(built.receiverSides()) || view.wireless() != built.wireless()) {
            rebuild(view);
        }
        // built always takes the newest view, even when no rebuild happened.
        built = view;
        clearLinks.disabled = view.links().isEmpty();
        // Receivers can only be cleared on a wireless crystal; elsewhere the button is hidden.
        clearReceivers.visible = view.wireless();
        clearReceivers.disabled = view.receivers().isEmpty();
    }

    /** Lays out the rows and their unlink buttons for the view's links and receivers. */
    private void rebuild(CrystalFlowPayload view) {
        rows.clear();
        rowButtons.clear();
        // A heading such as "Links (3 / 8)", where " / 8" comes from limit and is empty when the
        // maximum is unknown.
        rows.add(new Row(Fmt.tr("gui.draconicnext.crystal.links") + " (" + view.links().size() + limit(false) + ")",
                HEADER, -1, false, -1));
        for (int i = 0; i < view.links().size(); i++) {
            // Each link's button id is UNLINK plus its position, e.g. the third link sends UNLINK
            // + 2.
            rows.add(new Row(coordinates(view.links().get(i)), LINK, CrystalMenu.UNLINK + i, false, i));
        }
        if (view.wireless()) {
            rows.add(new Row(Fmt.tr("gui.draconicnext.crystal.receivers") + " (" + view.receivers().size() + limit(true) + ")",
                    HEADER, -1, true, -1));
            for (int i = 0; i < view.receivers().size(); i++) {
                // A receiver with no side value shows side 0, which Direction.from3DDataValue maps
                // to DOWN.
                int side = i < view.receiverSides().size() ? view.receiverSides().get(i) : 0;
                rows.add(new Row(coordinates(view.receivers().get(i)) + " "
                        + Fmt.tr("gui.draconicnext.crystal.side." + Direction.from3DDataValue(side).getSerializedName()),
                        RECEIVER, CrystalMenu.UNLINK_RECEIVER + i, true, i));
            }
        }
        for (Row row : rows) {
            // Buttons start at 0,0 and are placed when painted; the lambda captures its row so
            // each sends its own id.
            rowButtons.add(row.heading() ? null : Button.solid(0, 0, 10, 9, ChatFormatting.RED + "x")
                    .tooltip(Component.translatable(row.receiver()
                            ? "gui.draconicnext.crystal.unlink_receiver" : "gui.draconicnext.crystal.unlink"))
                    .tooltipDelay(5)
                    .onPress(() -> sendButton(row.button())));
        }
        // Content height is 11 pixels per row, headings included.
        scroller.content(rows.size() * ROW, ROW * 3);
    }

    private static String coordinates(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /** " / max" for the links or receivers when the crystal is loaded on the client, else nothing. */
    private String limit(boolean receivers) {
        BlockPos pos = menu.view().pos();
        // Without a level, with a negative containerId or with the crystal's chunk not loaded, no
        // maximum is shown.
        if (minecraft.level == null || menu.view().containerId() < 0 || !minecraft.level.hasChunkAt(pos)) {
            return "";
        }
        BlockEntity crystal = minecraft.level.getBlockEntity(pos);
        if (receivers) {
            // The receiver maximum is read only from a WirelessCrystalBlockEntity.
            return crystal instanceof WirelessCrystalBlockEntity wireless
                    ? " / " + wireless.controller().maxReceivers() : "";
        }
        // The link maximum needs a CrystalNode; a null node leaves the count without a maximum.
        CrystalNode node = CrystalNode.of(crystal);
        return node == null ? "" : " / " + node.controller().maxLinks();
    }

    /** The live flow of an entry row, from the latest snapshot. */
    private long flow(Row row) {
        List<Long> flows = row.receiver() ? menu.view().receiverFlows() : menu.view().linkFlows();
        // A row beyond the flow list shows 0, as do headings with index -1.
        return row.index() >= 0 && row.index() < flows.size() ? flows.get(row.index()) : 0L;
    }

    private int rowTop(int index) {
        // Row i's top is the list top, plus the 1-pixel border, plus i rows, minus the scroll
        // offset.
        return topPos + LIST_Y + 1 + index * ROW - scroller.offset();
    }

    private boolean overList(double mouseX, double mouseY) {
        // Covers the whole list interior, track column included.
        return Paint.inside(mouseX, mouseY, leftPos + LIST_X + 1, topPos + LIST_Y + 1, LIST_W - 2, LIST_H - 2);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The unlink buttons are held here rather than added as widgets, so this loop ticks them.
        for (Button button : rowButtons) {
            if (button != null) {
                button.tick();
            }
        }
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Chrome.panel(g, leftPos, topPos, imageWidth, imageHeight);
    }

    @Override
    protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        CrystalFlowPayload view = menu.view();
        Paint.centred(g, title, x + imageWidth / 2, y + 6, Fmt.TITLE, true);
        if (view.wireless()) {
            // The key depends on the negated input mode, e.g. inputMode true yields
            // "eNet.de.IOOutput_false.info".
            Paint.centred(g, Component.translatable("eNet.de.IOOutput_" + !view.inputMode() + ".info", ""),
                    x + imageWidth / 2, y + 18, 0xFFFFFF, true);
        }

        Paint.box(g, x + LIST_X, y + LIST_Y, LIST_W, LIST_H, 0x30000000, 0xFF000000);
        // Buttons sit 23 pixels in from the list's right edge, so the 10-pixel button ends clear
        // of the 10-pixel track.
        int buttonX = x + LIST_X + LIST_W - 23;
        // Every unlink button is seated for the scroll offset, so none is left where it last was drawn.
        for (int i = 0; i < rows.size(); i++) {
            if (rowButtons.get(i) != null) {
                rowButtons.get(i).moveTo(buttonX, rowTop(i) + 1);
            }
        }
        g.enableScissor(x + LIST_X + 1, y + LIST_Y + 1, x + LIST_X + LIST_W - 1, y + LIST_Y + LIST_H - 1);
        for (int i = 0; i < rows.size(); i++) {
            int top = rowTop(i);
            // Rows entirely outside the list are skipped, though their buttons were still moved
            // above.
            if (top + ROW < y + LIST_Y || top > y + LIST_Y + LIST_H) {
                continue;
            }
            Row row = rows.get(i);
            if (row.heading()) {
                Paint.text(g, row.label(), x + LIST_X + 4, top + 2, row.colour(), true);
                continue;
            }
            long flow = flow(row);
            String rate = Fmt.compact(flow) + " RF/t";
            Paint.right(g, rate, buttonX - 3, top + 2, flow > 0 ? FLOW : IDLE, true);
            // The label gets the width between its left inset and 6 pixels before the rate: with
            // rate text 40 wide, 185 - 3 - 40 - 6 - 10 = 126 pixels.
            int room = buttonX - 3 - Paint.width(rate) - 6 - (x + LIST_X + 10);
            Paint.text(g, Paint.fit(row.label(), room, ".."), x + LIST_X + 10, top + 2, row.colour(), true);
            // With the pointer outside the list, -1 is passed as its x so a button can show no
            // hover.
            rowButtons.get(i).extractRenderState(g, overList(mouseX, mouseY) ? mouseX : -1, mouseY, partialTick);
        }
        // The empty message appears only when there are neither links nor receivers.
        if (view.links().isEmpty() && view.receivers().isEmpty()) {
            Paint.centred(g, Fmt.tr("gui.draconicnext.crystal.no_links"), x + LIST_X + LIST_W / 2,
                    y + LIST_Y + LIST_H / 2, IDLE, false);
        }
        g.disableScissor();
        track.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (overlays.isOpen()) {
            return super.mouseClicked(event, doubleClick);
        }
        if (track.mouseClicked(event, doubleClick)) {
            held = true;
            return true;
        }
        // Unlink buttons take clicks only inside the list, so buttons scrolled out of view cannot
        // be pressed.
        if (overList(event.x(), event.y())) {
            for (Button button : rowButtons) {
                if (button != null && button.mouseClicked(event, doubleClick)) {
                    return true;
                }
            }
        }
        // Clicks no list button took go on to the default handling, including the clear buttons.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (held && track.mouseDragged(event, dx, dy)) {
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (held) {
            held = false;
            track.onRelease(event);
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel scrolls only over the list, passing the shift state to the scroller.
        if (Paint.inside(mouseX, mouseY, leftPos + LIST_X, topPos + LIST_Y, LIST_W, LIST_H)
                && scroller.wheel(scrollY, minecraft.hasShiftDown())) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
