/*
 * Base for the energy machine screens: picks the concrete screen for a menu's machine kind and
 * offers helpers built on the menu's energy and capacity. The helpers give a clamped charge
 * fraction, paint a gauge that fills from the bottom, and build the energy-buffer tooltip lines.
 */
package net.calvolor.draconicnext.common.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.calvolor.draconicnext.common.client.machine.DisenchanterScreen;
import net.calvolor.draconicnext.common.client.machine.EnergyCoreScreen;
import net.calvolor.draconicnext.common.client.machine.EnergyInfuserScreen;
import net.calvolor.draconicnext.common.client.machine.FlowGateScreen;
import net.calvolor.draconicnext.common.client.machine.FusionCraftingScreen;
import net.calvolor.draconicnext.common.client.machine.GeneratorScreen;
import net.calvolor.draconicnext.common.client.machine.GrinderScreen;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Sheet;
import net.calvolor.draconicnext.common.client.ui.UiMenuScreen;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/**
 * Client half of an energy machine, drawn through the shared {@link UiMenuScreen}.
 */
public abstract class MachineScreen extends UiMenuScreen<MachineMenu> {
    protected MachineScreen(MachineMenu menu, Inventory inventory, Component title, int width, int height) {
        super(menu, inventory, title, width, height);
    }

    /** Each machine has its own screen layout. */
    public static MachineScreen create(MachineMenu menu, Inventory inventory, Component title) {
        // Flux and fluid gates share one screen. Because this switch expression has no default,
        // every kind must have a case.
        return switch (menu.kind()) {
            case GENERATOR -> new GeneratorScreen(menu, inventory, title);
            case GRINDER -> new GrinderScreen(menu, inventory, title);
            case INFUSER -> new EnergyInfuserScreen(menu, inventory, title);
            case FUSION -> new FusionCraftingScreen(menu, inventory, title);
            case ENERGY_CORE -> new EnergyCoreScreen(menu, inventory, title);
            case FLUX_GATE, FLUID_GATE -> new FlowGateScreen(menu, inventory, title);
            case DISENCHANTER -> new DisenchanterScreen(menu, inventory, title);
        };
    }

    /** The stored charge fraction. */
    protected float bufferFraction() {
        // A capacity of zero or less gives 0 instead of dividing by zero. For example, 250 of 1000
        // gives 0.25, and any overfill clamps to 1.
        return menu.capacity() <= 0 ? 0.0F : (float) Math.clamp((double) menu.energy() / menu.capacity(), 0.0D, 1.0D);
    }

    /** Paints the bottom slice of a frame, growing upward to the value's height. */
    protected static void rise(GuiGraphicsExtractor g, Sheet sheet, int x, int y, int u, int v, int w, int h, float fraction) {
        // For example, h = 50 and fraction 0.25 give 12.5, which rounds to 13 pixels. The
        // texture's bottom 13 rows are then drawn at y + 37, so the bar grows from the bottom
        // edge.
        int shown = Math.round(Math.clamp(fraction, 0.0F, 1.0F) * h);
        sheet.draw(g, x, y + h - shown, u, v + h - shown, w, shown);
    }

    protected List<Component> bufferLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("info.de.energyBuffer.txt"));
        // The colour code is prefixed as text, so the line's whole numbers show in dark blue.
        lines.add(Component.literal(String.valueOf(ChatFormatting.DARK_BLUE) + Fmt.grouped(menu.energy()) + "/" + Fmt.grouped(menu.capacity())));
        return lines;
    }
}
