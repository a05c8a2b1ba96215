package net.calvolor.draconicnext.common.client.machine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.fusion.FusionController;
import net.calvolor.draconicnext.common.client.MachineScreen;
import net.calvolor.draconicnext.common.client.ui.Button;
import net.calvolor.draconicnext.common.client.ui.Chrome;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Hint;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.client.ui.Skins;
import net.calvolor.draconicnext.common.menu.MachineMenu;
import net.calvolor.draconicnext.common.recipe.FusionRecipe;

/** Screen for the fusion crafting core: injector columns, catalyst and output sockets, a start button and the charge/craft status. Column art and effects are drawn by {@link FusionArt}. */
public final class FusionCraftingScreen extends MachineScreen {

    /** Set when a recipe viewer is present; the recipe button then sits in the gap while no recipe is loaded. */
    public static boolean recipeViewer;

    /**
     * Width and height are handed to the superclass as the panel size; WIDTH is also passed to
     * FusionArt.columns, so column placement follows it.
     */
    private static final int WIDTH = 180;
    private static final int HEIGHT = 200;
    /**
     * Horizontal centre of the 180-wide panel; the title, sockets, start button and status line
     * are all centred on it.
     */
    private static final int CX = 90;
    /** Height of the dark field; the inventory starts below it. */
    private static final int FIELD = 110;
    /** Top of the injector columns. */
    private static final int COLUMN_TOP = 7;
    /** Catalyst and output sockets, measured down from the panel top. */
    private static final int CATALYST_Y = 25, OUTPUT_Y = 69;
    /** Status block position, under the output socket. */
    private static final int STATUS_Y = 95;
    /** Recipe viewer button, in the gap between the catalyst and output sockets. */
    private static final int GAP_X = 81, GAP_Y = 45, GAP_W = 18, GAP_H = 22;

    private Button start;

    public FusionCraftingScreen(MachineMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
    }

    /** Title plate bounds, relative to the screen origin. */
    public static int[] titleArea() {
        int w = Paint.width(Fmt.tr("gui.de.fusionCraftingCore.name"));
        // The plate pads the text by 2 px on each side. For example, text 60 px wide gives x = 90
        // - 30 - 2 = 58 and width 64, centred on CX.
        return new int[]{ CX - w / 2 - 2, 4, w + 4, 11 };
    }

    public static int[] recipeButtonArea() {
        return new int[]{ GAP_X, GAP_Y, GAP_W, GAP_H };
    }

    /**
     * This depends only on the recipe state, not on recipeViewer, so callers check that flag
     * themselves.
     */
    public boolean showsRecipeButton() { return !hasRecipe(); }

    private int status() { return menu.fusionStatus(); }
    /**
     * Status 0 means no recipe; 1 is ready, 2 is tier too low and 3 is output obstructed (see
     * statusKey).
     */
    private boolean hasRecipe() { return status() != 0; }

    private FusionController.Phase phase() {
        FusionController.Phase[] all = FusionController.Phase.values();
        // The synced index is clamped so that an out-of-range value maps to the first or last
        // phase instead of throwing.
        return all[Mth.clamp(menu.fusionPhase(), 0, all.length - 1)];
    }

    private boolean running() { return phase() != FusionController.Phase.IDLE; }

    /** Running, or ready to start. */
    private boolean live() { return hasRecipe() && (running() || status() == 1); }

    /** Progress of the current phase as a fraction. */
    private float progress() { return Mth.clamp(menu.progress() / 1000.0F, 0.0F, 1.0F); }

    @Override
    protected void init() {
        super.init();
        // The button is 80 px wide, centred on CX, and starts 2 px above STATUS_Y so it covers the
        // status line. It is only shown while IDLE, when that line is blank for the ready state.
        start = addRenderableWidget(new Button(leftPos + CX - 40, topPos + STATUS_Y - 2, 80, 14,
                Skins.outlined(0xFF000000, 0xFF8800BB, 0xFF009999),
                Fmt.tr("gui.de.button.start")).onPress(() -> sendButton(0)));
        // The button stays hidden until refresh decides; refresh runs at the end of init.
        start.visible = false;
        // With a recipe viewer and no recipe, the gap belongs to the recipe button instead of this hint.
        hints.add(new Hint(leftPos + GAP_X, topPos + GAP_Y - 1, GAP_W, GAP_H + 2, this::centreLines)
                .delay(0).when(() -> hasRecipe() || !recipeViewer));
        refresh();
    }

    /** Hover lines for the centre: status, energy, tiers and the injector count. */
    private List<Component> centreLines() {
        List<Component> lines = new ArrayList<>();
        if (!hasRecipe()) {
            lines.add(Component.translatable("gui.draconicnext.fusion.no_recipe"));
            return lines;
        }
        // While running, the status block under the output shows progress instead.
        if (!running()) lines.add(Component.translatable(statusKey()));
        lines.add(Component.translatable("gui.draconicnext.fusion.energy", Fmt.grouped(menu.energy()), Fmt.grouped(menu.capacity()))
                .withStyle(ChatFormatting.GRAY));
        if (menu.fusionRecipeTier() >= 0) lines.add(Component.translatable("gui.draconicnext.fusion.recipe_tier", tierName(menu.fusionRecipeTier()))
                .withStyle(ChatFormatting.GRAY));
        if (menu.fusionInjectorTier() >= 0) lines.add(Component.translatable("gui.draconicnext.fusion.injector_tier", tierName(menu.fusionInjectorTier()))
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("gui.draconicnext.fusion.injectors", menu.fusionIngredients())
                .withStyle(ChatFormatting.GRAY));
        return lines;
    }

    /** The not-running status key, shared by the hover line and the status block. */
    private String statusKey() {
        return switch (status()) {
            case 1 -> "gui.draconicnext.fusion.ready";
            case 2 -> "gui.draconicnext.fusion.tier_low";
            case 3 -> "gui.draconicnext.fusion.output_obstructed";
            default -> "gui.draconicnext.fusion.no_recipe";
        };
    }

    private static Component tierName(int tier) {
        // Tiers beyond the name list show the last name. Callers only pass tiers that are 0 or
        // more.
        return Component.translatable("gui.draconicnext.fusion.tier." + FusionRecipe.TIER_NAMES.get(Math.clamp(tier, 0, FusionRecipe.TIER_NAMES.size() - 1)));
    }

    @Override
    protected void refresh() {
        // Start is offered only while ready and idle; disabled always mirrors visible.
        start.visible = hasRecipe() && status() == 1 && !running();
        start.disabled = !start.visible;
    }

    /** Injector count, capped at 64; zero without a recipe. */
    private int ingredientCount() { return hasRecipe() ? Math.min(menu.fusionIngredients(), 64) : 0; }

    private int[] columns() { return FusionArt.columns(ingredientCount(), WIDTH, 15, 6); }
    private int[][] spots() { return FusionArt.spots(ingredientCount(), columns(), COLUMN_TOP); }

    @Override
    protected void paintBack(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int x = leftPos, y = topPos;
        Chrome.panel(g, x, y, imageWidth, imageHeight);
        // Dark field behind the injector columns.
        Paint.box(g, x + 3, y + 3, imageWidth - 6, FIELD, 0xFF000000, 0xFF00FFFF);
        Paint.centred(g, Fmt.tr("gui.de.fusionCraftingCore.name"), x + CX, y + 5, Fmt.TITLE, true);
        Chrome.inventoryCentred(g, x + CX, y + FIELD + 5);

        // While live, one frame spans catalyst and output; otherwise both get plain slots.
        if (live()) Paint.box(g, x + CX - 10, y + CATALYST_Y - 1, 20, 63, 0xFF000000, 0xFF00FFFF);
        else {
            Chrome.slot(g, x + CX - 9, y + CATALYST_Y);
            Chrome.slot(g, x + CX - 9, y + OUTPUT_Y);
        }
        // Without a recipe, only the recipe viewer button is drawn.
        if (!hasRecipe()) {
            if (FusionCraftingScreen.recipeViewer) {
                Paint.box(g, x + GAP_X, y + GAP_Y, GAP_W, GAP_H, 0xFF101010, 0xFF303030);
                Paint.text(g, "R", x + GAP_X + 6, y + GAP_Y + 7, 0xA0A0A0, false);
            }
            return;
        }
        for (int column : columns()) FusionArt.column(g, x + column, y + COLUMN_TOP, 0);
        int[][] spots = spots();
        // Injector spot i shows displayStack(1 + i); index 0 is the recipe result.
        for (int i = 0; i < spots.length; i++) {
            int[] s = spots[i];
            if (Paint.inside(mx, my, x + s[0], y + s[1], 16, 16)) Paint.fill(g, x + s[0], y + s[1], 16, 16, 0x60FFFFFF);
            Paint.item(g, menu.displayStack(1 + i), x + s[0], y + s[1]);
        }
        // Preview the result in the output socket while the slot itself is empty.
        if (menu.getSlot(1).getItem().isEmpty()) Paint.item(g, menu.displayStack(0), x + CX - 8, y + OUTPUT_Y + 1);
    }

    @Override
    protected void paintFront(GuiGraphicsExtractor g, int mx, int my, float pt) {
        int x = leftPos, y = topPos;
        // Without a recipe, paintBack draws no spots or columns, so nothing is layered on top here
        // either.
        if (!hasRecipe()) return;
        double time = ticks + pt;
        // The seed depends only on the container id, so effects keep their shape while this menu
        // stays open. For example, id 3 gives 110.
        long seed = menu.containerId * 31L + 17L;
        int[][] spots = spots();
        FusionController.Phase phase = phase();
        // Lightning climbs the columns as the charge fills.
        if (running()) {
            // Outside CHARGING the bolts always reach the top of the column.
            float fraction = phase == FusionController.Phase.CHARGING ? progress() : 1.0F;
            // Fraction 0 puts the tip 99 px below COLUMN_TOP, at the column foot; fraction 1 puts
            // it 1 px below the top; 0.5 puts it 50 px below.
            float tip = y + COLUMN_TOP + 1 + (1.0F - fraction) * 98.0F;
            int[] columns = columns();
            // Two bolts per column. The index c * 2 + b gives each bolt its own shape.
            for (int c = 0; c < columns.length; c++) for (int b = 0; b < 2; b++) {
                long shape = FusionArt.mix(seed, c * 2 + b, ticks);
                // Foot and head take different bits of the shape, each offset 0..17 px across the
                // column. floorMod keeps the offset non-negative when shape is negative.
                float foot = x + columns[c] + 1 + Math.floorMod(shape, 18);
                float head = x + columns[c] + 1 + Math.floorMod(shape >> 8, 18);
                FusionArt.bolt(g, shape, foot, y + COLUMN_TOP + FusionArt.COLUMN_H - 1, head, tip, fraction);
            }
        }
        // Ingredients stream to the centre while live; fusing adds the effect between catalyst and output.
        if (live()) {
            FusionArt.gather(g, seed, time, spots, x, y, x + CX, y + CATALYST_Y + 30);
            if (phase == FusionController.Phase.FUSING || phase == FusionController.Phase.READY)
                FusionArt.fuse(g, seed, time, x + CX, y + CATALYST_Y + 10, y + OUTPUT_Y + 9);
        }

        // Status is painted before the hover checks, because those return early.
        paintStatus(g);
        // The centre hint owns hovers over the gap.
        if (Paint.inside(mx, my, x + GAP_X, y + GAP_Y - 1, GAP_W, GAP_H + 2)) return;
        for (int i = 0; i < spots.length; i++) {
            if (Paint.inside(mx, my, x + spots[i][0], y + spots[i][1], 16, 16)) {
                g.setTooltipForNextFrame(this.font, menu.displayStack(1 + i), mx, my); return;
            }
        }
        ItemStack result = menu.displayStack(0);
        if (menu.getSlot(1).getItem().isEmpty() && !result.isEmpty()
                && Paint.inside(mx, my, x + CX - 8, y + OUTPUT_Y + 1, 16, 16))
            g.setTooltipForNextFrame(this.font, result, mx, my);
    }

    /** Progress or blocking status under the output socket. */
    private void paintStatus(GuiGraphicsExtractor g) {
        int x = leftPos + CX, y = topPos + STATUS_Y;
        switch (phase()) {
            case CHARGING -> {
                // Shift shows the exact stored-energy share to three decimals, capped at 100. The
                // capacity check avoids dividing by zero, and Locale.ROOT always gives a dot as
                // the decimal mark. For example, 1,234 of 10,000 shows "12.340%".
                String value = minecraft.hasShiftDown() && menu.capacity() > 0
                        ? String.format(Locale.ROOT, "%.3f%%", Math.min(100.0, 100.0 * menu.energy() / menu.capacity()))
                        : Math.round(progress() * 100.0F) + "%";
                Paint.centred(g, Fmt.tr("gui.fusionCrafting.charging.info") + ": " + ChatFormatting.GOLD + value, x, y, 0x00FF00, true);
            }
            case FUSING, READY -> Paint.centred(g, Fmt.tr("gui.fusionCrafting.crafting.info") + ": " + ChatFormatting.GOLD
                    + Math.round(progress() * 100.0F) + "%", x, y, 0x00FFFF, true);
            case IDLE -> {
                // Only blocking states are shown here; ready is signalled by the start button.
                if (status() == 2 || status() == 3) Paint.centred(g, Component.translatable(statusKey()), x, y, 0xAA00FF, false);
            }
        }
    }
}
