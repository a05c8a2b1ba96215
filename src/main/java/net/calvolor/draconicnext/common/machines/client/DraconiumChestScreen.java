/*
 * Draws the draconium chest's wide panel and turns its controls into menu button ids. The integer
 * constants fix each region's position, and both the paint code and the hover hints read them, so
 * each hint stays aligned with what it covers. Mode buttons send their ordinal, and refresh
 * latches the one that matches the synced mode. Colour picks are only stored at first:
 * containerTick sends them at a throttled rate, and removed flushes the last one. The shown colour
 * comes from the pending pick when there is one and from the synced menu value otherwise.
 */
package net.calvolor.draconicnext.common.machines.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.ColourPicker;
import net.calvolor.draconicnext.common.client.ui.Eased;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Hint;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.Skins;
import net.calvolor.draconicnext.common.client.ui.UiMenuScreen;
import net.calvolor.draconicnext.common.machines.DraconiumChestBlockEntity;
import net.calvolor.draconicnext.common.machines.DraconiumChestBlockEntity.AutoSmeltMode;
import net.calvolor.draconicnext.common.machines.DraconiumChestMenu;

/**
 * The draconium chest: the 26x10 storage grid over a bottom strip holding the smelter (core slot,
 * five furnace lanes, progress flame and heat bar, auto-smelt mode buttons), the capacitor slot
 * with the energy gauge, the player inventory, and the 3x3 crafting grid with its result. A swatch
 * opens a colour picker for the chest's tint.
 *
 * <p>Mode buttons send the mode's ordinal (0-3); the colour is sent as
 * {@link DraconiumChestMenu#COLOUR_FLAG} | rgb. JEI's click areas are the crafting arrow
 * (394,216 22x15) and the smelting flame (139,202 16x22).
 */
public final class DraconiumChestScreen extends UiMenuScreen<DraconiumChestMenu> {
    /**
     * Screen-relative regions shared by painting and hints; the flame and arrow values are also
     * the JEI click areas.
     */
    private static final int FLAME_X = 139, FLAME_Y = 202, FLAME_W = 16, FLAME_H = 22;
    private static final int ARROW_X = 394, ARROW_Y = 216, ARROW_W = 22, ARROW_H = 15;
    private static final int HEAT_X = 44, HEAT_Y = 226, HEAT_W = 90, HEAT_H = 6;
    private static final int GAUGE_X = 27, GAUGE_Y = 246, GAUGE_L = 128;
    private static final int SWATCH_X = 135, SWATCH_Y = 189;
    /**
     * The dark grey used for label text.
     */
    private static final int LABEL = 0x404040;

    /**
     * Separate easers let the energy gauge, the smelt flame and the heat bar each slide toward
     * their synced values.
     */
    private final Eased gauge = Eased.bar();
    private final Eased flame = Eased.bar();
    private final Eased heat = Eased.bar();
    /**
     * Indexed by mode ordinal, so refresh can reach each button directly.
     */
    private final Button[] modes = new Button[AutoSmeltMode.values().length];

    /** The picked colour and the last one sent; -2 when there is none. */
    private int pendingColour = -2, sentColour = -2;

    public DraconiumChestScreen(DraconiumChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, DraconiumChestMenu.WIDTH, DraconiumChestMenu.HEIGHT);
    }

    private static String modeKey(AutoSmeltMode mode) {
        return "gui.draconicnext.draconium_chest.mode." + mode.name().toLowerCase(Locale.ROOT);
    }

    @Override
    protected void init() {
        super.init();
        int x = leftPos, y = topPos;
        AutoSmeltMode[] all = AutoSmeltMode.values();
        for (AutoSmeltMode mode : all) {
            int id = mode.ordinal();
            // The buttons sit at x+7, 39, 71 and 103 for ordinals 0 to 3, each 31 px wide, leaving
            // a 1 px gap.
            modes[id] = addRenderableWidget(Button.vanilla(x + 7 + id * 32, y + 189, 31, 12, Fmt.tr(modeKey(mode)))
                    .latch()
                    .fitLabel()
                    .onPress(() -> sendButton(id))
                    .tooltip(() -> List.of(
                            Component.translatable("gui.draconicnext.draconium_chest.mode")
                                    .append(": ").append(Component.translatable(modeKey(mode))),
                            Component.translatable(modeKey(mode) + ".info").withStyle(ChatFormatting.GRAY))));
        }
        // The swatch carries the live colour, pending preview included.
        Skins.Solid swatch = new Skins.Solid(0xFF000000, 0xFF555555, 0xFF777777) {
            @Override
            public int fill(Button button, boolean hovered) {
                // The picker may store a value whose high byte is set; shownColour masks it, and
                // this line adds full alpha.
                return 0xFF000000 | shownColour();
            }
        };
        // The picker opens at leftPos+139 and uses the current position, not the x taken in init.
        // It gets −1 instead of the colour when the chest has the default tint, and each pick only
        // updates pendingColour; sending happens later.
        addRenderableWidget(new Button(x + SWATCH_X, y + SWATCH_Y, 20, 12, swatch, "")
                .onPress(() -> overlays.openOnly(new ColourPicker(leftPos + 7 + 4 * 32 + 4, topPos + 40,
                        menu.colour() == DraconiumChestBlockEntity.DEFAULT_COLOUR ? -1 : menu.colour(),
                        DraconiumChestBlockEntity.DEFAULT_COLOUR, true,
                        colour -> pendingColour = colour)))
                .tooltip(Component.translatable("gui.draconicnext.draconium_chest.colour")));

        hints.add(new Hint(x + GAUGE_X, y + GAUGE_Y, GAUGE_L, Chrome.GAUGE_WIDTH,
                () -> Chrome.gaugeText(menu.energy(), menu.capacity())).delay(0));
        hints.add(new Hint(x + FLAME_X, y + FLAME_Y, FLAME_W, FLAME_H, this::smelterLines).delay(0));
        // The heat hint is 1 px taller than the bar on each side, which makes it easier to hover.
        hints.add(Hint.strings(x + HEAT_X, y + HEAT_Y - 1, HEAT_W, HEAT_H + 2, () -> List.of(
                Fmt.LABEL + Fmt.tr("gui.draconicnext.draconium_chest.heat") + ": " + Fmt.VALUE
                        + Fmt.percent(menu.heat()))).delay(0));
        // Shown only while no core is installed; the capacitor hint below shows only while its
        // slot is empty.
        hints.add(Hint.text(x + 16, y + 206, 18, 18,
                Fmt.tr("gui.draconicnext.draconium_chest.core.info"))
                .when(() -> !menu.coreInstalled()));
        hints.add(Hint.text(x + 7, y + 244, 18, 18,
                Fmt.tr("gui.draconicnext.draconium_chest.capacitor.info"))
                .when(() -> menu.getSlot(DraconiumChestBlockEntity.CAPACITOR).getItem().isEmpty()));
        refresh();
    }

    /** The smelter readout shown on the flame. */
    private List<Component> smelterLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(Fmt.LABEL + Fmt.tr("gui.draconicnext.draconium_chest.smelting") + ": "
                + Fmt.VALUE + Fmt.percent(menu.smeltProgress())));
        lines.add(Component.literal(Fmt.LABEL + Fmt.tr("gui.draconicnext.draconium_chest.heat") + ": "
                + Fmt.VALUE + Fmt.percent(menu.heat())));
        // The cycle length is converted from ticks to seconds: 30 ticks shows as 1.50s.
        lines.add(Component.literal(Fmt.LABEL + Fmt.tr("gui.draconicnext.draconium_chest.cycle") + ": "
                + Fmt.VALUE + Fmt.decimal(menu.cycleTicks() / 20.0D, 2) + "s"));
        lines.add(Component.literal(Fmt.LABEL + Fmt.tr("gui.draconicnext.draconium_chest.energy_per_item") + ": "
                + Fmt.VALUE + Fmt.grouped(menu.energyPerItem()) + " RF"));
        lines.add(Component.literal(Fmt.LABEL + Fmt.tr("gui.draconicnext.draconium_chest.upkeep") + ": "
                + Fmt.VALUE + Fmt.grouped(menu.upkeep()) + " RF/t"));
        return lines;
    }

    /** The pending colour while one is picked, the synced one otherwise. */
    private int shownColour() {
        // −2 means no pick. Any other negative value, such as the −1 from a default pick, maps to
        // the default colour, and any other value is cut to 24-bit RGB.
        int colour = pendingColour != -2 ? pendingColour : menu.colour();
        return colour < 0 ? DraconiumChestBlockEntity.DEFAULT_COLOUR : colour & 0xFFFFFF;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Sent at most every third tick while the colour changes.
        if (pendingColour != -2 && pendingColour != sentColour && ticks % 3 == 0) {
            sendColour();
        }
    }

    @Override
    public void removed() {
        // This flushes a pick made after the last throttled send; otherwise closing the screen
        // between sends would lose the final colour.
        if (pendingColour != -2 && pendingColour != sentColour) {
            sendColour();
        }
        super.removed();
    }

    private void sendColour() {
        // Records the raw pick, which may be −1, so later comparisons match pendingColour exactly,
        // while the value sent is mapped and masked.
        sentColour = pendingColour;
        int colour = pendingColour < 0 ? DraconiumChestBlockEntity.DEFAULT_COLOUR : pendingColour & 0xFFFFFF;
        // COLOUR_FLAG sets this id apart from the mode ordinals 0 to 3 that the other buttons
        // send.
        sendButton(DraconiumChestMenu.COLOUR_FLAG | colour);
    }

    @Override
    protected void refresh() {
        AutoSmeltMode current = menu.mode();
        for (AutoSmeltMode mode : AutoSmeltMode.values()) {
            // The latch state follows the synced mode, so a click shows as pressed only once the
            // server reports the new mode.
            modes[mode.ordinal()].pressed = mode == current;
        }
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        Chrome.panel(g, x, y, imageWidth, imageHeight);

        // Storage: 26 columns, 10 rows.
        for (int slot = 0; slot < DraconiumChestBlockEntity.CHEST_SLOTS; slot++) {
            // Each slot is on an 18 px pitch: slot 27 is column 1, row 1, drawn at x+24, y+24.
            Chrome.slot(g, x + 6 + slot % 26 * 18, y + 6 + slot / 26 * 18);
        }
        // Smelter: core, five lanes; the capacitor beside the gauge.
        Chrome.slot(g, x + 16, y + 206);
        for (int lane = 0; lane < 5; lane++) {
            Chrome.slot(g, x + 44 + lane * 18, y + 206);
        }
        Chrome.slot(g, x + 7, y + 244);
        // Player inventory, hotbar 2 px apart.
        for (int slot = 0; slot < 27; slot++) {
            // The inventory rows sit at y+188, 206 and 224, ending at 242, and the hotbar at 244
            // adds the 2 px gap.
            Chrome.slot(g, x + 160 + slot % 9 * 18, y + 188 + slot / 9 * 18);
        }
        for (int column = 0; column < 9; column++) {
            Chrome.slot(g, x + 160 + column * 18, y + 244);
        }
        // Crafting grid and its result.
        for (int slot = 0; slot < 9; slot++) {
            Chrome.slot(g, x + 333 + slot % 3 * 18, y + 197 + slot / 3 * 18);
        }
        // A larger 26×26 frame for the crafting result.
        Chrome.frameSlot(g, x + 423, y + 211, 26, 26);

        paintArrow(g, x + ARROW_X, y + ARROW_Y);
        paintFlame(g, x + FLAME_X, y + FLAME_Y, flame.follow(menu.smeltProgress()));
        float heatShown = heat.follow(menu.heat());
        Paint.box(g, x + HEAT_X, y + HEAT_Y, HEAT_W, HEAT_H, 0xFF202020, 0xFF000000);
        // The fill spans the 88 px inside the border: an eased heat of 0.5 fills 44 px.
        Paint.fill(g, x + HEAT_X + 1, y + HEAT_Y + 1, Math.round((HEAT_W - 2) * Math.clamp(heatShown, 0.0F, 1.0F)),
                HEAT_H - 2, heatColour(heatShown));
        Chrome.gauge(g, x + GAUGE_X, y + GAUGE_Y, GAUGE_L, true,
                gauge.follow(Chrome.fraction(menu.energy(), menu.capacity())));
    }

    /** The crafting arrow, pointing at the result. */
    private static void paintArrow(GuiGraphicsExtractor g, int x, int y) {
        int colour = 0xFF8B8B8B;
        // The shaft covers rows y+5 to y+9, centred on y+7 like the head. Head columns shrink from
        // 15 px to 1 px tall, which brings the total size to 22×15, matching ARROW_W and ARROW_H.
        Paint.fill(g, x, y + 5, 14, 5, colour);
        for (int column = 0; column < 8; column++) {
            int half = 7 - column;
            Paint.fill(g, x + 14 + column, y + 7 - half, 1, half * 2 + 1, colour);
        }
    }

    /** The smelting flame: a dark frame filled from the bottom with the cycle's progress. */
    private static void paintFlame(GuiGraphicsExtractor g, int x, int y, float progress) {
        Paint.box(g, x, y, FLAME_W, FLAME_H, 0xFF202020, 0xFF000000);
        // Up to 20 px inside the border: progress 0.5 gives 10 px, drawn from y+11 down to y+21.
        int shown = Math.round((FLAME_H - 2) * Math.clamp(progress, 0.0F, 1.0F));
        Paint.gradient(g, x + 1, y + FLAME_H - 1 - shown, FLAME_W - 2, shown, 0xFFFFE040, 0xFFFF4000);
    }

    /** Heat from dull red to bright orange. */
    private static int heatColour(float heat) {
        float t = Math.clamp(heat, 0.0F, 1.0F);
        // t = 0 gives 0xFF800000, a dull red, and t = 1 gives 0xFFFFA000, an orange; blue always
        // stays 0.
        int red = 0x80 + Math.round(0x7F * t);
        int green = Math.round(0xA0 * t);
        return 0xFF000000 | red << 16 | green << 8;
    }

    @Override
    protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        Paint.text(g, Fmt.tr("gui.draconicnext.draconium_chest.crafting"), x + 333, y + 188, LABEL, false);
        if (!menu.coreInstalled()) {
            // Drawn just under the heat bar, at y+235, only while no core is installed.
            Paint.text(g, Fmt.tr("gui.draconicnext.draconium_chest.no_core"), x + HEAT_X, y + HEAT_Y + HEAT_H + 3,
                    0x808080, false);
        }
    }
}
