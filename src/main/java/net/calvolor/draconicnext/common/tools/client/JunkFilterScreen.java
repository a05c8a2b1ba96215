package net.calvolor.draconicnext.common.tools.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.UiMenuScreen;
import net.calvolor.draconicnext.common.tools.JunkFilterMenu;

/**
 * The junk filter grid behind {@link JunkFilterMenu}. Closing it returns to the configuration
 * screen it was opened from, if any.
 */
public final class JunkFilterScreen extends UiMenuScreen<JunkFilterMenu> {

    private static final int CELL = 18;
    private static final int CELL_FILL = 0xFF8B8B8B;

    /** The configuration screen to return to on close, when the tool came from one. */
    private final Screen parent;

    public JunkFilterScreen(JunkFilterMenu menu, Inventory inventory, Component title) {
        // The height grows by one 18px cell per filter row, so three rows give 112 + 54 = 166.
        super(menu, inventory, title, 176, 112 + CELL * menu.rows());
        // This is read before this screen is shown, so it is the screen being replaced; only a
        // ConfigureToolScreen is kept as the parent.
        Screen behind = Minecraft.getInstance().gui.screen();
        this.parent = behind instanceof ConfigureToolScreen ? behind : null;
    }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = leftPos, y = topPos;
        Paint.box(g, x, y, imageWidth, imageHeight, 2, 0xAF000000, 0xFF005555);
        Paint.centred(g, title, x + imageWidth / 2, y + 5, 0x00FFFF, true);

        // Filter slots, bordered in red.
        for (int i = 0; i < menu.rows() * 9; i++) {
            Paint.box(g, x + 7 + (i % 9) * CELL, y + 20 + (i / 9) * CELL, CELL, CELL, CELL_FILL, 0xFFFF0000);
        }

        // Player inventory, with the hotbar set slightly apart.
        int inv = y + imageHeight - 84;
        // Row 3 is the hotbar, drawn 4px lower than the three main rows above it.
        for (int i = 0; i < JunkFilterMenu.PLAYER_SLOTS; i++) {
            int row = i / 9;
            Paint.box(g, x + 7 + (i % 9) * CELL, inv + row * CELL + (row == 3 ? 4 : 0), CELL, CELL, CELL_FILL, 0xFFFFFFFF);
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        // The parent is reopened only after super.onClose() has run; with no parent, closing does
        // nothing extra.
        if (parent != null) {
            minecraft.gui.setScreen(parent);
        }
    }
}
