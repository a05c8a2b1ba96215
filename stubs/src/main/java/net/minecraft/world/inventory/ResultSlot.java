// Stand-in for Minecraft's ResultSlot (not served here): only what Draconic Next calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/** The crafting output slot: taking from it uses up one of each ingredient and leaves the recipe's remainders. */
public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        // Only onCraftedBy runs here; no crafted-item statistic or used-recipe unlock is awarded,
        // unlike Minecraft.
        stack.getItem().onCraftedBy(stack, player);
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        NonNullList<ItemStack> remaining = remainders(input);
        for (int row = 0; row < input.height(); row++) {
            for (int column = 0; column < input.width(); column++) {
                int slot = column + positioned.left() + (row + positioned.top()) * craftSlots.getWidth();
                ItemStack present = craftSlots.getItem(slot);
                ItemStack left = remaining.get(column + row * input.width());
                if (!present.isEmpty()) {
                    craftSlots.removeItem(slot, 1);
                    present = craftSlots.getItem(slot);
                }
                if (!left.isEmpty()) {
                    if (present.isEmpty()) {
                        craftSlots.setItem(slot, left);
                    } else if (ItemStack.isSameItemSameComponents(present, left)) {
                        left.grow(present.getCount());
                        craftSlots.setItem(slot, left);
                    } else {
                        player.getInventory().placeItemBackInInventory(left);
                    }
                }
            }
        }
    }

    private NonNullList<ItemStack> remainders(CraftingInput input) {
        if (player.level() instanceof ServerLevel level) {
            var recipe = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
            if (recipe.isPresent()) return recipe.get().value().getRemainingItems(input);
        }
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }
}
