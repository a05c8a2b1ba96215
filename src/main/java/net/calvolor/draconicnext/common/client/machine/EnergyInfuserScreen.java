/*
 * Draws the infuser panel each frame from values synced through the menu and from the item in slot
 * 0, and registers hover hints over the same regions. Each bar passes its target fraction through
 * an Eased instance's follow call, and the result is what gets drawn. itemEnergy, itemFraction and
 * spinFraction derive the values that painting and hints share. rateLine and the hint suppliers
 * build their text when called, so a hint reflects the menu state at the moment it is shown.
 */
package net.calvolor.draconicnext.common.client.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.MachineScreen;
import net.calvolor.draconicnext.common.client.ui.Eased;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Hint;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.Sheet;
import net.calvolor.draconicnext.common.item.EnergyItem;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/** Energy infuser screen: the buffer gauge, the charge of the item being infused, and the spin-up under its slot. */
public final class EnergyInfuserScreen extends MachineScreen {

    /**
     * Background and gauge fills are all drawn from this one texture sheet.
     */
    private static final Sheet ART = Sheet.gui("energy_infuser");
    /**
     * The panel size is given to the base screen and reused both to draw the background and to
     * centre the title.
     */
    private static final int PANEL_W = 176, PANEL_H = 140;
    /** Buffer gauge (left) and item gauge (right): 12 x 40, their fills at u 176 on the sheet. */
    private static final int BUFFER_X = 10, ITEM_X = 154, GAUGE_Y = 6, GAUGE_W = 12, GAUGE_H = 40;
    /** The spin-up bar under the item slot. */
    private static final int SPIN_X = 62, SPIN_Y = 44, SPIN_W = 52, SPIN_H = 4;

    /**
     * One instance per bar, kept in fields so the same object sees every frame.
     */
    private final Eased power = Eased.bar(), charge = Eased.bar(), spin = Eased.bar();

    public EnergyInfuserScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, PANEL_W, PANEL_H);
    }

    @Override
    protected void init() {
        // super.init sets leftPos and topPos, which the hint rectangles below are built from.
        // Because they are screen coordinates, they are rebuilt whenever init runs again.
        super.init();
        // The rate line is appended to the list that bufferLines returns, so that list must be
        // modifiable.
        hints.add(new Hint(leftPos + BUFFER_X, topPos + GAUGE_Y, GAUGE_W, GAUGE_H, () -> {
            List<Component> lines = bufferLines();
            lines.add(rateLine());
            return lines;
        }).delay(0));
        // The item gauge hint uses the same rectangle as the item gauge drawn in paintBack.
        hints.add(new Hint(leftPos + ITEM_X, topPos + GAUGE_Y, GAUGE_W, GAUGE_H, this::itemLines).delay(0));
        // The hit area is one pixel taller above and below the 4-pixel bar, so it covers the
        // border drawn around it.
        hints.add(new Hint(leftPos + SPIN_X, topPos + SPIN_Y - 1, SPIN_W, SPIN_H + 2, () -> List.of(
                Component.translatable("gui.draconicnext.infuser.spin", Fmt.percent(spinFraction())),
                rateLine())).delay(0));
    }

    /** The item in the slot's own store, when it holds energy this mod can read. */
    private EnergyStore itemEnergy() {
        // Slot 0 holds the item being infused.
        ItemStack stack = menu.getSlot(0).getItem();
        // Null when the slot is empty or the item is not an EnergyItem; every caller checks for
        // null.
        return !stack.isEmpty() && stack.getItem() instanceof EnergyItem item ? item.detachedEnergy(stack) : null;
    }

    private float itemFraction() {
        EnergyStore store = itemEnergy();
        // A missing store is treated as capacity 0, which the next line turns into an empty bar.
        long capacity = store == null ? 0L : store.limits().capacity();
        // The division happens only when capacity is positive. For example, 250 of 1000 gives
        // 0.25, and any overfill is clamped to 1.
        return capacity <= 0 ? 0.0F : (float) Math.clamp((double) store.amount() / capacity, 0.0D, 1.0D);
    }

    private float spinFraction() {
        int max = DraconicNext.core().machineRules().infuserMaxSpin();
        // A non-positive maximum yields 0 rather than a division by zero. For example, a spin of
        // 30 out of 120 gives 0.25.
        return max <= 0 ? 0.0F : Math.clamp(menu.infuserSpin() / (float) max, 0.0F, 1.0F);
    }

    /** The last transfer into the item, or idle. */
    private Component rateLine() {
        // While active the line shows the last rate, digit-grouped; otherwise it shows the idle
        // text.
        return menu.active()
                ? Component.translatable("gui.draconicnext.infuser.rate", Fmt.grouped(menu.infuserRate())).withStyle(ChatFormatting.GRAY)
                : Component.translatable("gui.draconicnext.infuser.idle").withStyle(ChatFormatting.GRAY);
    }

    private List<Component> itemLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.draconicnext.infuser.item"));
        EnergyStore store = itemEnergy();
        // With no readable store, the hint tells an empty slot apart from an item whose energy
        // cannot be read.
        if (store == null) {
            lines.add(Component.translatable(menu.getSlot(0).getItem().isEmpty()
                    ? "gui.draconicnext.infuser.empty" : "gui.draconicnext.infuser.unknown").withStyle(ChatFormatting.GRAY));
            return lines;
        }
        // The first line gives the raw amount over capacity, the second its percentage.
        lines.add(Component.literal(String.valueOf(ChatFormatting.DARK_BLUE) + Fmt.grouped(store.amount()) + "/" + Fmt.grouped(store.limits().capacity())));
        lines.add(Component.literal(ChatFormatting.GRAY + Fmt.percent(itemFraction())));
        return lines;
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int x = leftPos, y = topPos;
        // The panel background comes from the sheet's top-left corner.
        ART.draw(g, x, y, 0, 0, PANEL_W, PANEL_H);
        // The buffer fill sits at u = PANEL_W (176) on the sheet, and the item fill right beside
        // it at 188.
        rise(g, ART, x + BUFFER_X, y + GAUGE_Y, PANEL_W, 0, GAUGE_W, GAUGE_H, power.follow(bufferFraction()));
        rise(g, ART, x + ITEM_X, y + GAUGE_Y, PANEL_W + GAUGE_W, 0, GAUGE_W, GAUGE_H, charge.follow(itemFraction()));

        // Spin-up: the bar fills as the infuser winds up, cyan while it is charging.
        float wound = spin.follow(spinFraction());
        // The border is one pixel larger than the bar on every side.
        Paint.box(g, x + SPIN_X - 1, y + SPIN_Y - 1, SPIN_W + 2, SPIN_H + 2, 0xFF101010, 0xFF000000);
        // The fill width scales with the eased fraction; for example, 0.5 fills 26 of the 52
        // pixels.
        Paint.fill(g, x + SPIN_X, y + SPIN_Y, SPIN_W * (double) wound, SPIN_H, menu.active() ? 0xFF00C8FF : 0xFF5A3C8C);
        // The slot frame glows while energy flows into the item.
        if (menu.active()) {
            // Adding the partial tick makes the pulse smooth between ticks, and the alpha swings
            // between 0.10 and 0.60.
            float pulse = 0.35F + 0.25F * (float) Math.sin((ticks + pt) * 0.3F);
            Paint.edge(g, x + 79, y + 21, 18, 18, 1, Paint.alpha(0x00FFFF, pulse));
        }
        // The title is centred on the panel's middle, 4 pixels below its top edge.
        Paint.centred(g, title.getString(), x + PANEL_W / 2, y + 4, Fmt.TITLE, true);
    }
}
