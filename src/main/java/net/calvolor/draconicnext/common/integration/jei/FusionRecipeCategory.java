/*
 * Builds the JEI page for fusion recipes: slot layout in setRecipe, background art and animation
 * in draw, and hover text for the tier title and energy cost in getTooltip. All three read the
 * recipe from the holder and rebuild the same injector geometry from its ingredient count through
 * columns and spots, so slots and drawn columns line up. Upgrade recipes pair each valid catalyst
 * tool at the level below with the same tool at the recipe's level, and their result tooltips add
 * point, order and budget lines from the tool rules. Energy figures in the tooltip come from the
 * fusion rules for the recipe's tier.
 */
package net.calvolor.draconicnext.common.integration.jei;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.ICodecHelper;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeHolderType;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.calvolor.draconicnext.api.fusion.FusionRules;
import net.calvolor.draconicnext.api.tools.ToolRules;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.machine.FusionArt;
import net.calvolor.draconicnext.common.client.ui.Fmt;
import net.calvolor.draconicnext.common.client.ui.Paint;
import net.calvolor.draconicnext.common.recipe.FusionRecipe;
import net.calvolor.draconicnext.common.tools.FusionTransform;
import net.calvolor.draconicnext.common.tools.UpgradableItem;

/**
 * JEI category for fusion crafting recipes: injectors stand in columns either
 * side of the core, the catalyst sits above the result, and upgrade recipes
 * show the tool before and after.
 */
final class FusionRecipeCategory implements IRecipeCategory<RecipeHolder<FusionRecipe>> {
    /**
     * Recipe type keyed by this mod's fusion id; getRecipeType returns it.
     */
    static final IRecipeHolderType<FusionRecipe> TYPE = IRecipeHolderType.create(DraconicNext.id("fusion"));

    /**
     * Title colour per tier; colour clamps the tier into this range, so a tier of 7 uses the last
     * entry and a negative tier the first.
     */
    private static final int[] TIER_COLOURS = {
        0x5050FF, 0x8000FF, 0xFF6600, 0xE0203C
    };

    /**
     * CX is half of WIDTH, and slots at CX - 8 centre a 16-pixel item on it; COST_Y and COST_Y +
     * 10 hold the two energy lines that getTooltip's cost hit box covers.
     */
    private static final int
        WIDTH = 164, HEIGHT = 111, CX = 82,
        COLUMN_TOP = 6, SINGLE_X = 8, OUTER_X = 2,
        CENTRE_TOP = 22, CENTRE_H = 66, CATALYST_Y = 24, RESULT_Y = 70,
        TITLE_Y = 5, COST_Y = 91;

    private final IDrawable icon;

    FusionRecipeCategory(IGuiHelper guiHelper) {
        icon = guiHelper.createDrawableItemLike(DraconicNext.content().blocks.get("fusion_crafting_core").get());
    }

    @Override
    public IRecipeHolderType<FusionRecipe> getRecipeType() { return TYPE; }

    @Override
    public Component getTitle() { return Component.translatable("jei.draconicnext.fusion"); }

    @Override
    public int getWidth() { return WIDTH; }

    @Override
    public int getHeight() { return HEIGHT; }

    @Override
    public IDrawable getIcon() { return icon; }

    @Override
    public Codec<RecipeHolder<FusionRecipe>> getCodec(ICodecHelper codecHelper, IRecipeManager recipeManager) {
        // Uses JEI's slow category codec, which works from this category and the recipe manager
        // instead of a dedicated recipe codec.
        return codecHelper.getSlowRecipeCategoryCodec(this, recipeManager);
    }

    private static int[] columns(FusionRecipe recipe) {
        // Column positions depend only on the injector count, so setRecipe, draw and spots all get
        // the same layout for one recipe.
        return FusionArt.columns(recipe.ingredients().size(), WIDTH, SINGLE_X, OUTER_X);
    }

    private static int[][] spots(FusionRecipe recipe) {
        // Returns one {x, y} pair per ingredient; setRecipe indexes it by ingredient position.
        return FusionArt.spots(recipe.ingredients().size(), columns(recipe), COLUMN_TOP);
    }

    private static int colour(FusionRecipe recipe) {
        return TIER_COLOURS[Math.clamp(recipe.tier(), 0, TIER_COLOURS.length - 1)];
    }

    private static Component title(FusionRecipe recipe) {
        // Clamped against TIER_COLOURS, not TIER_NAMES, so title keys only ever end in 0 to 3.
        return Component.translatable("gui.jeiFusion.tier." + Math.clamp(recipe.tier(), 0, TIER_COLOURS.length - 1));
    }

    private static Component cost(FusionRecipe recipe) {
        return Component.translatable("jei.draconicnext.fusion.energy_value", Fmt.grouped(recipe.energy()));
    }

    static Component tierName(int tier) {
        // Clamped to the TIER_NAMES range, so an out-of-range tier shows the nearest named tier.
        return Component.translatable("gui.draconicnext.fusion.tier."
            + FusionRecipe.TIER_NAMES.get(Math.clamp(tier, 0, FusionRecipe.TIER_NAMES.size() - 1)));
    }

    private static Component level(int level) {
        return Component.translatable("enchantment.level." + level);
    }

    // ── slots ───────────────────────────────────────────────────────────────────

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<FusionRecipe> holder, IFocusGroup focuses) {
        FusionRecipe recipe = holder.value();
        // Catalyst and result share the centre line, catalyst above the result.
        IRecipeSlotBuilder catalyst = builder.addInputSlot(CX - 8, CATALYST_Y).setSlotName("catalyst");
        IRecipeSlotBuilder result = builder.addOutputSlot(CX - 8, RESULT_Y).setSlotName("result");

        var upgrade = recipe.transform().filter(t -> t.kind() == FusionTransform.Kind.UPGRADE);
        if (upgrade.isPresent()) {
            // Each catalyst item that takes this upgrade is shown one level
            // below and at the recipe's level; the focus link keeps the
            // matching input and output cycling together.
            ToolUpgrade key = upgrade.get().upgrade().orElseThrow();
            int level = upgrade.get().level();
            List<ItemStack> inputs = new ArrayList<>();
            List<ItemStack> outputs = new ArrayList<>();
            recipe.catalyst().items().forEach(item -> {
                ItemStack tool = new ItemStack(item);
                // Skips catalyst items that are not upgradable or do not accept this key.
                if (!(tool.getItem() instanceof UpgradableItem upgradable)
                    || !upgradable.validUpgrades(tool).contains(key)) return;
                ItemStack in = tool.copy(), out = tool.copy();
                // At level 1 the input keeps the plain stack; at level 3 the input is set to level
                // 2 and the output to 3.
                if (level > 1) UpgradableItem.setLevel(in, key, level - 1);
                UpgradableItem.setLevel(out, key, level);
                inputs.add(in);
                outputs.add(out);
            });
            // If no catalyst item qualified, the raw catalyst ingredient and recipe result are
            // shown, without a focus link.
            if (inputs.isEmpty()) {
                catalyst.add(recipe.catalyst());
                result.add(recipe.result());
            } else {
                catalyst.addItemStacks(inputs);
                result.addItemStacks(outputs);
                builder.createFocusLink(catalyst, result);
            }
            result.addRichTooltipCallback((view, tooltip) -> {
                tooltip.add(Component.translatable("jei.draconicnext.fusion.upgrade",
                    Component.translatable("upgrade.de." + key.langKey() + ".name"), level(level))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
                // Runs per displayed stack, so budget lines reflect whichever tool is cycling.
                view.getDisplayedItemStack().ifPresent(stack -> upgradeTooltip(tooltip, stack, key, level));
            });
        } else {
            if (recipe.catalystCount() > 1) {
                // A count above one shows every catalyst item as a stack of that size, e.g. 4
                // gives stacks of 4.
                catalyst.addItemStacks(recipe.catalyst().items()
                    .map(item -> new ItemStack(item, recipe.catalystCount())).toList());
            } else {
                catalyst.add(recipe.catalyst());
            }
            result.add(recipe.result());
            // Non-upgrade transforms only get a note on the result.
            if (recipe.transform().isPresent()) {
                result.addRichTooltipCallback((view, tooltip) ->
                    tooltip.add(Component.translatable("jei.draconicnext.fusion.copy").withStyle(ChatFormatting.GRAY)));
            }
        }

        // Added in both branches, so every catalyst slot carries this line and, when count exceeds
        // one, the count.
        catalyst.addRichTooltipCallback((view, tooltip) -> {
            tooltip.add(Component.translatable("jei.draconicnext.fusion.catalyst").withStyle(ChatFormatting.GRAY));
            if (recipe.catalystCount() > 1) {
                tooltip.add(Component.translatable(
                    "jei.draconicnext.fusion.catalyst_count", recipe.catalystCount()).withStyle(ChatFormatting.GRAY));
            }
        });

        int[][] spots = spots(recipe);
        for (int i = 0; i < recipe.ingredients().size(); i++) {
            Ingredient ingredient = recipe.ingredients().get(i);
            IRecipeSlotBuilder slot = builder.addInputSlot(spots[i][0], spots[i][1]);
            slot.setSlotName("ingredient_" + i).add(ingredient);
            // Worked out once at setup: one kept item marks the whole slot as kept for every item
            // it cycles through.
            boolean kept = ingredient.items().anyMatch(item -> recipe.keeps(new ItemStack(item)));
            slot.addRichTooltipCallback((view, tooltip) -> tooltip.add(Component.translatable(
                kept ? "jei.draconicnext.fusion.kept" : "jei.draconicnext.fusion.ingredient")
                .withStyle(ChatFormatting.GRAY)));
        }
    }

    /** The extra lines we know but JEI doesn't: points bought, budget used, limits. */
    private static void upgradeTooltip(ITooltipBuilder tooltip, ItemStack upgraded, ToolUpgrade key, int level) {
        // Each line is added only when its condition holds, in this order: level warning, points,
        // order, budget.
        ToolRules rules = DraconicNext.core().toolRules();
        if (upgraded.getItem() instanceof UpgradableItem ut
            && ut.maxUpgradeLevel(upgraded, key) < level) {
            tooltip.add(Component.translatable("upgrade.de.upgradeLevelToHigh.info").withStyle(ChatFormatting.RED));
        }
        // A negative budget means the tool is not budgeted, and both the points and budget lines
        // are skipped.
        boolean budgeted = upgraded.getItem() instanceof UpgradableItem ut && ut.upgradeBudget(upgraded) >= 0;
        if (budgeted) {
            // Cost of this step only: if upgradePoints gives 6 for level 3 and 3 for level 2, the
            // line shows 3.
            int cost = rules.upgradePoints(level) - rules.upgradePoints(level - 1);
            tooltip.add(Component.translatable("jei.draconicnext.fusion.upgrade_points", cost)
                .withStyle(ChatFormatting.GRAY));
        }
        // From level 2 up, names the previous level of the same upgrade.
        if (level > 1) {
            tooltip.add(Component.translatable("jei.draconicnext.fusion.upgrade_order",
                Component.translatable("upgrade.de." + key.langKey() + ".name"), level(level - 1))
                .withStyle(ChatFormatting.GRAY));
        }
        if (upgraded.getItem() instanceof UpgradableItem ut && ut.upgradeBudget(upgraded) >= 0) {
            tooltip.add(Component.translatable("jei.draconicnext.fusion.upgrade_budget",
                UpgradableItem.pointsUsed(upgraded), ut.upgradeBudget(upgraded)).withStyle(ChatFormatting.GRAY));
        }
    }

    // ── art ─────────────────────────────────────────────────────────────────────

    @Override
    public void draw(RecipeHolder<FusionRecipe> holder, IRecipeSlotsView slots,
                     GuiGraphicsExtractor g, double mouseX, double mouseY) {
        FusionRecipe recipe = holder.value();
        // Black panel with a cyan border over the whole category area.
        Paint.box(g, 0, 0, WIDTH, HEIGHT, 0xFF000000, 0xFF00FFFF);

        // Same column positions as the injector slots placed in setRecipe.
        for (int c : columns(recipe)) {
            FusionArt.column(g, c, COLUMN_TOP, 0x40FFFFFF);
        }
        // Centre box is 20 wide, centred on CX behind the catalyst and result slots.
        Paint.box(g, CX - 10, CENTRE_TOP, 20, CENTRE_H, 0x40FFFFFF, 0xFF00FFFF);
        Paint.centred(g, title(recipe), CX, TITLE_Y, colour(recipe), false);
        Paint.centred(g, Component.translatable("generic.de.energyCost.txt"), CX, COST_Y, 0x4444FF, false);
        Paint.centred(g, cost(recipe), CX, COST_Y + 10, 0x44AAFF, false);

        // Animated from wall-clock ticks; seeding by recipe id keeps each recipe's motion stable.
        double tick = System.currentTimeMillis() / 50.0;
        // The hash of the recipe identifier seeds the particle paths.
        long seed = holder.id().identifier().hashCode();
        FusionArt.gather(g, seed, tick, spots(recipe), 0, 0, CX, 55.5F);
        // The fuse effect starts 13 pixels into the centre box and spans 12 pixels past its
        // height.
        FusionArt.fuse(g, seed, tick, CX, CENTRE_TOP + 13, CENTRE_H + 12);
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, RecipeHolder<FusionRecipe> holder,
                           IRecipeSlotsView slots, double mouseX, double mouseY) {
        FusionRecipe recipe = holder.value();
        FusionRules rules = DraconicNext.core().fusionRules();
        int injectors = recipe.ingredients().size();

        // Hit boxes match the centred text plus 2 pixels of margin on each side.
        int titleW = Paint.width(title(recipe));
        // The cost box takes the wider of the two cost lines and is 22 tall to cover both.
        int costW = Math.max(Paint.width(Component.translatable("generic.de.energyCost.txt")), Paint.width(cost(recipe)));
        if (Paint.inside(mouseX, mouseY, CX - titleW / 2 - 2, TITLE_Y - 2, titleW + 4, 12)) {
            tooltip.add(Component.translatable("jei.draconicnext.fusion.tier_hint", tierName(recipe.tier())));
            tooltip.add(Component.translatable("jei.draconicnext.fusion.reach", rules.reach(recipe.tier()))
                .withStyle(ChatFormatting.GRAY));
        } else if (Paint.inside(mouseX, mouseY, CX - costW / 2 - 2, COST_Y - 2, costW + 4, 22)) {
            // Energy share per injector, from the recipe's energy and injector count.
            long share = rules.share(recipe.energy(), injectors, 0);
            // Ticks are ceil(share / intake rate), divided by 20 for seconds; share 1000 at rate
            // 300 gives 4 ticks, 0.2 s. The max keeps a zero rate from dividing by zero.
            double charge = Math.ceil((double) share / Math.max(1L, rules.intakeRate(recipe.tier()))) / 20.0;
            // Fusing ticks for the recipe's tier, also divided by 20 for seconds.
            double fuse = rules.fusingTicks(recipe.tier(), recipe.tier()) / 20.0;
            tooltip.add(Component.translatable("jei.draconicnext.fusion.energy_exact", Fmt.grouped(recipe.energy())));
            tooltip.add(Component.translatable("jei.draconicnext.fusion.share",
                injectors, Fmt.grouped(share)).withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("jei.draconicnext.fusion.charge_time",
                tierName(recipe.tier()), Fmt.decimal(charge, 1)).withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("jei.draconicnext.fusion.fuse_time",
                tierName(recipe.tier()), Fmt.decimal(fuse, 1)).withStyle(ChatFormatting.GRAY));
        }
    }
}
