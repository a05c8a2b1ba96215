/*
 * Draws the celestial manipulator's control panel and turns each click into a numbered menu button
 * sent with sendButton. init lays out one button per CelestialAction, placed by its ordinal, plus
 * a stop button and a redstone-mode cycler, then calls refresh. refresh disables the action
 * buttons while weather or a time warp runs, and it shows stop only during a warp. Action tooltips
 * compute the energy cost from MachineRules and the current clock time, and the paint methods draw
 * the panel, the eased energy gauge and a status line.
 */
package net.calvolor.draconicnext.common.machines.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.api.machines.MachineRules.CelestialAction;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.Eased;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Hint;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.UiMenuScreen;
import net.calvolor.draconicnext.common.machines.CelestialManipulatorBlockEntity;
import net.calvolor.draconicnext.common.machines.CelestialMenu;
import net.calvolor.draconicnext.common.machines.MachinesContent;

/**
 * The celestial manipulator's panel: the three weather and seven time actions, a stop button for a
 * running time warp, the redstone mode (the action a redstone pulse starts; left click for the next,
 * right click for the previous), the running state, the energy gauge and the player inventory.
 * Every control is a menu button (see {@link CelestialManipulatorBlockEntity}'s BUTTON constants).
 */
public final class CelestialScreen extends UiMenuScreen<CelestialMenu> {
    /**
     * Vertical pitch between action button rows; COLUMN is the horizontal pitch, and each button
     * is one pixel narrower than its column.
     */
    private static final int ROW = 13;
    private static final int COLUMN = 55;
    /**
     * Shared by the gauge drawing and its hover hint, so both cover the same area.
     */
    private static final int GAUGE_Y = 98;

    /**
     * Eases the drawn gauge toward the synced energy fraction, so it slides rather than jumps.
     */
    private final Eased gauge = Eased.bar();
    /**
     * Kept so refresh can disable every action button at once.
     */
    private final List<Button> actions = new ArrayList<>();
    private Button stop;

    public CelestialScreen(CelestialMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 180, 202);
    }

    private static String actionKey(CelestialAction action) {
        return "gui.draconicnext.celestial.action." + action.name().toLowerCase(Locale.ROOT);
    }

    private boolean running() {
        return menu.weatherRunning() || menu.timeWarpRunning();
    }

    @Override
    protected void init() {
        super.init();
        // init can run again, for example on a window resize; without this clear the list would
        // keep buttons from the earlier layout.
        actions.clear();
        int x = leftPos, y = topPos;
        CelestialAction[] all = CelestialAction.values();
        // Three weather actions, then the time actions three to a row; skip-a-day shares the last row with stop.
        for (CelestialAction action : all) {
            // The ordinal sets both the button's place and its id (FIRST_ACTION + index), so the
            // enum order is also the wire order.
            int index = action.ordinal();
            int row = index / 3;
            int column = index % 3;
            // Example: ordinal 4 gives row 1, column 1, so the button sits at x+64, y+32; rows
            // after the first get 3 px of extra gap below the weather row.
            int width = action == CelestialAction.SKIP_24 ? COLUMN * 2 - 1 : COLUMN - 1;
            actions.add(addRenderableWidget(Button.vanilla(x + 9 + column * COLUMN, y + 16 + row * ROW + (row > 0 ? 3 : 0),
                    width, 12, Fmt.tr(actionKey(action)))
                    .fitLabel()
                    .onPress(() -> sendButton(CelestialManipulatorBlockEntity.FIRST_ACTION + index))
                    .tooltip(() -> actionTooltip(action))));
        }
        // Placed in column 2 of row 3, that is at x+119, y+58.
        stop = addRenderableWidget(Button.vanilla(x + 9 + 2 * COLUMN, y + 16 + 3 * ROW + 3, COLUMN - 1, 12,
                Fmt.tr("gui.draconicnext.celestial.stop"))
                .onPress(() -> sendButton(CelestialManipulatorBlockEntity.BUTTON_STOP))
                .tooltip(Component.translatable("gui.draconicnext.celestial.stop.info")));
        // Left click sends BUTTON_RS_NEXT and right click (mouse button 1) sends
        // BUTTON_RS_PREVIOUS; the label clamps the synced mode to the range of action ordinals, so
        // an out-of-range value still builds a key that exists.
        addRenderableWidget(Button.vanilla(x + 9, y + 16 + 4 * ROW + 5, 162, 12, "")
                .anyMouseButton()
                .fitLabel()
                .label(() -> Fmt.tr("gui.draconicnext.celestial.redstone") + ": "
                        + Fmt.tr("gui.de.celMod.rs." + Math.clamp(menu.rsMode(), 0, all.length - 1)))
                .onPress(button -> sendButton(button.lastMouseButton() == 1
                        ? CelestialManipulatorBlockEntity.BUTTON_RS_PREVIOUS
                        : CelestialManipulatorBlockEntity.BUTTON_RS_NEXT))
                .tooltip(Component.translatable("gui.draconicnext.celestial.redstone.info")));
        hints.add(new Hint(x + 9, y + GAUGE_Y, 162, Chrome.GAUGE_WIDTH,
                () -> Chrome.gaugeText(menu.energy(), menu.capacity())).delay(0));
        // Run last because it reads stop and actions; it sets the disabled and visible states
        // before the first frame.
        refresh();
    }

    /** The action's name and what it costs: the whole ritual for weather, the clock ticks to go for time. */
    private List<Component> actionTooltip(CelestialAction action) {
        MachineRules rules = MachinesContent.rules();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(actionKey(action)));
        lines.add(Component.translatable(actionKey(action) + ".info").withStyle(ChatFormatting.GRAY));
        long cost;
        // Weather actions have a flat cost. A time action costs the clock ticks still to go
        // multiplied by the per-tick rate: at clock 1000, a target of 6000 and 50 RF per tick, the
        // cost is 5000 × 50 = 250,000 RF.
        if (action.weather()) {
            cost = rules.weatherCost(action);
        } else if (minecraft.level != null) {
            long now = minecraft.level.getDefaultClockTime();
            cost = (rules.celestialTarget(action, now) - now) * rules.warpCostPerClockTick();
        } else {
            // With no client level there is no clock to measure from, so the cost is shown as 0.
            cost = 0L;
        }
        // The cost is green when the stored energy covers it and red otherwise.
        ChatFormatting colour = cost <= menu.energy() ? ChatFormatting.GREEN : ChatFormatting.RED;
        lines.add(Component.literal(Fmt.LABEL + Fmt.tr("generic.de.energyCost.txt") + ": ")
                .append(Component.literal(Fmt.compact(cost) + " RF").withStyle(colour)));
        return lines;
    }

    @Override
    protected void refresh() {
        boolean running = running();
        for (Button button : actions) {
            button.disabled = running;
        }
        // Visible only during a time warp; weather cannot be stopped from this screen.
        stop.visible = menu.timeWarpRunning();
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        Chrome.panel(g, x, y, imageWidth, imageHeight);
        // The player inventory starts at y+119, below the gauge.
        Chrome.inventory(g, x + 9, y + 119);
        Chrome.gauge(g, x + 9, y + GAUGE_Y, 162, true, gauge.follow(Chrome.fraction(menu.energy(), menu.capacity())));
    }

    @Override
    protected void paintFront(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        Paint.centred(g, title, x + imageWidth / 2, y + 5, Fmt.TITLE, true);
        String status;
        int colour;
        // Weather is checked first, so it wins if both flags are set at once.
        if (menu.weatherRunning()) {
            status = "gui.draconicnext.celestial.status.weather";
            colour = 0x30E0FF;
        } else if (menu.timeWarpRunning()) {
            status = "gui.draconicnext.celestial.status.warp";
            colour = 0xFFC030;
        } else {
            status = "gui.draconicnext.celestial.status.idle";
            colour = 0x808080;
        }
        Paint.centred(g, Fmt.tr(status), x + imageWidth / 2, y + 87, colour, true);
    }
}
