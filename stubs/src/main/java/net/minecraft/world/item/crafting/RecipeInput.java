// Stand-in for Minecraft's RecipeInput (not served here): only what Draconic Next calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** What a recipe is matched against: numbered stacks. */
public interface RecipeInput {
    ItemStack getItem(int slot);

    int size();

    default boolean isEmpty() {
        for (int i = 0; i < size(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }
}
