/*
 * Draws the grinder panel from its sprite sheet, with one energy gauge eased toward the buffer
 * fraction each frame. The hover hint over the gauge takes the shared buffer lines and appends the
 * strike cost and the kill count of the last sweep.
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

/** Grinder screen: energy buffer gauge with strike cost and last sweep figures. */
public final class GrinderScreen extends MachineScreen {

    private static final Sheet ART = Sheet.gui("grinder");

    /**
     * Eased state persists between frames, so the gauge moves smoothly toward the buffer level.
     */
    private final Eased power = Eased.bar();

    public GrinderScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 162);
    }

    @Override
    protected void init() {
        super.init();
        // The hover area covers y 10 to 50, slightly above the gauge drawn from y 12.
        hints.add(new Hint(leftPos + 68, topPos + 10, 12, 40, () -> {
            // The strike and sweep lines are appended to the list returned by `bufferLines`, so
            // they always follow the energy lines.
            List<Component> lines = bufferLines();
            lines.add(Component.translatable("gui.draconicnext.grinder.strikeCost", Fmt.grouped(menu.grinderStrikeCost())).withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("gui.draconicnext.grinder.lastSweep", menu.grinderLastKills()).withStyle(ChatFormatting.GRAY));
            return lines;
        }).delay(0));
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mx, int my, float pt) {
        ART.draw(g, leftPos, topPos, 0, 0, imageWidth, imageHeight);
        // The gauge sprite is read from sheet column `imageWidth`, which is 176, just right of the
        // panel art.
        rise(g, ART, leftPos + 68, topPos + 12, imageWidth, 0, 12, 40, power.follow(bufferFraction()));
        // The title is centred two pixels right of the panel's middle, on its top edge.
        Paint.centred(g, title.getString(), leftPos + imageWidth / 2 + 2, topPos, Fmt.TITLE, true);
    }
}
