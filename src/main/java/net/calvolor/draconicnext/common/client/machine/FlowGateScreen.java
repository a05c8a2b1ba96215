/*
 * The client screen for a flow gate, with two editable rate thresholds and a button that cycles
 * the response curve. It shows the current flow and signal from the menu. Each row's Save button
 * and the curve button send one FlowSettingsPayload. That payload carries both thresholds' pending
 * values and a curve ordinal. refresh copies threshold values from the menu into each row's box
 * only when the value differs from the last one copied, so typing survives until the server's
 * value changes.
 */
package net.calvolor.draconicnext.common.client.machine;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.calvolor.draconicnext.api.machine.FlowGateController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.MachineScreen;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.TextInput;
import net.calvolor.draconicnext.common.menu.FlowSettingsPayload;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/** The client half of the Energy and Fluid Flow Gate: two editable rate thresholds and the response curve, over the gate's current flow and signal. */
public final class FlowGateScreen extends MachineScreen {
    /** One editable threshold: its box beside {@code Save}. [synced] is the last value copied from the server; a mismatch means a new sync to copy into the box. */
    private static final class Rate {
        TextInput field;
        long synced = -1;
        /**
         * The value sent for this threshold on any commit. Save sets it from the box, and follow
         * sets it from the server.
         */
        long pending;
    }
    private final Rate high = new Rate();
    private final Rate low = new Rate();

    public FlowGateScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 197, 104);
    }

    @Override
    protected void init() {
        super.init();
        // init rebuilds the boxes, so resetting the -1 marker makes follow refill them from the
        // menu's current values.
        high.synced = low.synced = -1;
        rateRow(high, 26);
        rateRow(low, 54);
        // Cycling the curve commits at once; it carries both current thresholds back so cycling alone does not clear them.
        addRenderableWidget(Button.vanilla(leftPos + 4, topPos + 73, imageWidth - 8, 14, "")
                .label(() -> curveLabel(curve()))
                .onPress(() -> send(FlowGateController.Response.values()
                        [(curve().ordinal() + 1) % FlowGateController.Response.values().length])));
        // Fills the new boxes at once rather than leaving them blank until the next refresh.
        refresh();
    }

    /** One threshold row: a digit-only edit box and its [Save] commit button. */
    private void rateRow(Rate rate, int rowY) {
        rate.field = addRenderableWidget(new TextInput(leftPos + 4, topPos + rowY, imageWidth - 44, 16, true)
                .accept(FlowGateScreen::isRate)
                .maxLength(19));
        addRenderableWidget(Button.vanilla(leftPos + imageWidth - 39, topPos + rowY, 35, 16, Fmt.tr("gui.button.save"))
                .onPress(() -> {
                    // An empty box commits as 0. The other row sends its pending value, not
                    // whatever unsaved text it holds.
                    rate.pending = parse(rate.field.getValue());
                    send(curve());
                }));
    }

    private static boolean isRate(String text) {
        // Empty is allowed so the box can be cleared while typing. refresh writes "0" back once it
        // loses focus.
        if (text.isEmpty()) return true;
        for (int i = 0; i < text.length(); i++)
            if (!Character.isDigit(text.charAt(i))) return false;
        try {
            // The digit loop rejects signs. parseLong then rejects digit strings beyond
            // Long.MAX_VALUE, which has 19 digits, matching maxLength.
            Long.parseLong(text);
            return true;
        }
        catch (NumberFormatException tooLarge) {
            return false;
        }
    }

    private static long parse(String text) {
        return text.isEmpty() ? 0 : Long.parseLong(text);
    }

    private FlowGateController.Response curve() {
        var curves = FlowGateController.Response.values();
        // An index outside the enum falls back to SMOOTH. Cycling then moves on from SMOOTH's
        // ordinal, wrapping from the last curve to ordinal 0.
        int index = menu.flowResponse();
        return index < 0 || index >= curves.length ? FlowGateController.Response.SMOOTH : curves[index];
    }

    private static String curveLabel(FlowGateController.Response curve) {
        return Fmt.tr("gui.draconicnext.flow_gate.response") + ": "
                + Fmt.tr("gui.draconicnext.flow_gate.response." + curve.name().toLowerCase(Locale.ROOT));
    }

    private void send(FlowGateController.Response curve) {
        DraconicNext.platform().sendToServer(new FlowSettingsPayload(
                menu.containerId, low.pending, high.pending, curve.ordinal()));
    }

    @Override
    protected void refresh() {
        // The boxes are null until init has built the rows, so nothing can be filled yet.
        if (low.field == null) return;
        // The low threshold comes through the menu's energy value and the high threshold through
        // its capacity value.
        follow(low, menu.energy());
        follow(high, menu.capacity());
        for (Rate rate : new Rate[]{ low, high })
            if (!rate.field.isFocused() && rate.field.getValue().isEmpty()) rate.field.setValue("0");
    }

    /** Copies a server-sent threshold into the box when it has changed since the last sync. */
    private static void follow(Rate rate, long value) {
        // An unchanged value leaves the box and pending alone, so an edit in progress is not
        // overwritten.
        if (value == rate.synced) return;
        rate.pending = value;
        rate.synced = value;
        rate.field.setValue(Long.toString(value));
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos, centre = x + imageWidth / 2;

        Chrome.panel(g, x, y, imageWidth, imageHeight);
        Paint.centred(g, title.getString(), centre, y + 4, Fmt.TITLE, true);
        Paint.text(g, Fmt.tr("gui.de.flowGateRSHigh.name"), x + 5, y + 16, 0xFF0000, false);
        Paint.text(g, Fmt.tr("gui.de.flowGateRSLow.name"), x + 5, y + 44, 0x66_00_00, false);

        // The unit label follows the menu kind: mB/t for the fluid gate, FE/t otherwise.
        String unit = menu.kind() == MachineMenu.Kind.FLUID_GATE ? "mB/t" : "FE/t";
        String flow = Fmt.tr("gui.de.flowGateCurrentFlow.name") + ": " + Fmt.grouped(menu.flow())
                + " " + unit + "  (" + Fmt.tr("gui.draconicnext.flow_gate.signal") + " "
                + menu.progress() + ")";
        Paint.centred(g, flow, centre, y + imageHeight - 12, 0x2C2C2C, false);
    }
}
