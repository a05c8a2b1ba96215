/*
 * Draws the generator panel from its own sprite sheet, with an energy buffer gauge and a fuel burn
 * indicator. Both gauges are animated by eased values that `paintBack` steps toward the menu's
 * current readings on every frame. Two hover hints are registered in `init`: one over the buffer
 * gauge showing the shared buffer lines, and one over the burn frame showing heat and output.
 */
package net.calvolor.draconicnext.common.client.machine;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.calvolor.draconicnext.common.client.MachineScreen;
import net.calvolor.draconicnext.common.client.ui.Eased;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Hint;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.Sheet;
import net.calvolor.draconicnext.common.menu.MachineMenu;

/** Generator screen: energy buffer gauge and fuel burn indicator. */
public final class GeneratorScreen extends MachineScreen {

    private static final Sheet ART = Sheet.gui("generator");
    private static final int PANEL_W = 176, PANEL_H = 162;

    /**
     * Each eased bar keeps its state across frames, so a gauge glides toward a new reading instead
     * of jumping to it.
     */
    private final Eased power = Eased.bar(), burn = Eased.bar();

    public GeneratorScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, PANEL_W, PANEL_H);
    }

    @Override
    protected void init() {
        super.init();
        // The hint box starts at y 10 and is 40 px tall, one pixel above the gauge drawn at y 11.
        hints.add(new Hint(leftPos + 83, topPos + 10, 12, 40, () -> bufferLines()).delay(0));
        // Heat is shown as `generatorHeat` divided by ten with integer division, so a reading of
        // 457 appears as 45.
        hints.add(new Hint(leftPos + 97, topPos + 34, 18, 18, () -> List.of(
                Component.translatable("gui.draconicnext.generator.heat", menu.generatorHeat() / 10),
                Component.translatable("gui.draconicnext.generator.output", Fmt.grouped(menu.generatorOutput()))
                        .withStyle(ChatFormatting.GRAY))).delay(0));
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int x = leftPos, y = topPos;
        ART.draw(g, x, y, 0, 0, PANEL_W, PANEL_H);
        // Fuel slot and burn frames; the fuel slot gets an overlay while it is empty
        ART.draw(g, x + 63, y + 34, 0, 162, 18, 18);
        ART.draw(g, x + 97, y + 34, 18, 162, 18, 18);
        // This overlay is drawn after the fuel frame so that it covers the empty slot.
        if (menu.getSlot(0).getItem().isEmpty()) ART.draw(g, x + 63, y + 34, 36, 162, 18, 18);
        rise(g, ART, x + 83, y + 11, 176, 0, 12, 40, power.follow(bufferFraction()));
        // Progress arrives in thousandths and is clamped to 0 to 1, so a reading of 250 becomes
        // 0.25.
        float fuel = Math.clamp(menu.progress() / 1000.0F, 0.0F, 1.0F);
        // The burn fill never drops below 5 of its 18 px. For example, a fuel fraction of 0.5
        // gives (5 + 6.5) / 18, about 0.64.
        rise(g, ART, x + 100, y + 37, 176, 40, 18, 18, (5.0F + 13.0F * burn.follow(fuel)) / 18.0F);
        Paint.text(g, this.title.getString(), x + 64, y, Fmt.TITLE, true);
    }
}
