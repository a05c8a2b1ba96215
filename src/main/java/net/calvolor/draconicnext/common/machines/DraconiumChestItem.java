/*
 * Builds the draconium chest item's tooltip from three data components read through
 * MachinesContent.get(): the auto-smelt mode, the tint colour and the stored ChestContents. Each
 * block of lines is added only when its component is present, so a chest without those components
 * shows only the base tooltip. Stored stacks are named up to LISTED, and any further stacks are
 * reduced to a single count line.
 */
package net.calvolor.draconicnext.common.machines;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * The draconium chest as an item. A chest broken with items inside keeps them on this item
 * ({@link ChestContents}), together with its colour and auto-smelt mode; the tooltip sums them up.
 * The item itself is drawn by {@code DraconiumChestRenderer.ItemRenderer}, tinted with its colour.
 */
public final class DraconiumChestItem extends BlockItem {
    /** Stacks listed by name before the rest is only counted. */
    private static final int LISTED = 5;

    public DraconiumChestItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        MachinesContent content = MachinesContent.get();

        // The mode is stored as a string and lower-cased with Locale.ROOT, so the translation key
        // it builds does not change with the player's default locale.
        String mode = stack.get(content.chestSmeltMode.get());
        if (mode != null) {
            tooltip.accept(Component.translatable("gui.draconicnext.draconium_chest.mode")
                    .append(": ")
                    .append(Component.translatable("gui.draconicnext.draconium_chest.mode."
                            + mode.toLowerCase(Locale.ROOT)))
                    .withStyle(ChatFormatting.GRAY));
        }
        Integer colour = stack.get(content.chestColour.get());
        if (colour != null) {
            // Masking with 0xFFFFFF drops any high byte, so the hex always has six digits;
            // 0xFF3A7FFF shows as #3A7FFF, and the text is drawn in that same colour.
            tooltip.accept(Component.translatable("gui.draconicnext.draconium_chest.colour")
                    .append(": ")
                    .append(Component.literal(String.format(Locale.ROOT, "#%06X", colour & 0xFFFFFF))
                            .withColor(colour & 0xFFFFFF))
                    .withStyle(ChatFormatting.GRAY));
        }

        ChestContents contents = stack.get(content.chestContents.get());
        // A missing component and an empty one are handled the same way: neither the header nor
        // any item lines are added.
        if (contents == null || contents.isEmpty()) {
            return;
        }
        // The header counts only non-empty stacks, so empty slots inside the chest never appear in
        // the tooltip.
        List<ItemStack> items = contents.nonEmptyItems();
        tooltip.accept(Component.translatable("info.draconicnext.draconium_chest.stacks", items.size())
                .withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < Math.min(LISTED, items.size()); i++) {
            ItemStack item = items.get(i);
            tooltip.accept(Component.translatable("item.container.item_count", item.getHoverName(), item.getCount())
                    .withStyle(ChatFormatting.GRAY));
        }
        // Example: with 8 stacks, the loop above names 5 and this line reports the remaining 3.
        if (items.size() > LISTED) {
            tooltip.accept(Component.translatable("item.container.more_items", items.size() - LISTED)
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
    }
}
