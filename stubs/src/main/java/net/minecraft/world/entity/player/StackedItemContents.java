// Stand-in for Minecraft's StackedItemContents (not served here): counts of the items offered to a recipe book.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashMap;
import java.util.Map;

public class StackedItemContents {
    private final Map<Item, Integer> amounts = new LinkedHashMap<>();

    /** Counts a stack that carries no extra data (damaged, enchanted or renamed stacks are left out). */
    public void accountSimpleStack(ItemStack stack) {
        if (!stack.isEmpty() && !stack.isDamaged() && !stack.isEnchanted()) accountStack(stack);
    }

    public void accountStack(ItemStack stack) {
        if (!stack.isEmpty()) amounts.merge(stack.getItem(), stack.getCount(), Integer::sum);
    }

    public int count(Item item) { return amounts.getOrDefault(item, 0); }

    public void clear() { amounts.clear(); }
}
