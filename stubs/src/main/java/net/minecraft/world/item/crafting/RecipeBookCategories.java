// Stand-in for Minecraft's RecipeBookCategories (not served here): only what Draconic Next calls.
package net.minecraft.world.item.crafting;

public class RecipeBookCategories {
    public static final RecipeBookCategory CRAFTING_MISC = new RecipeBookCategory("crafting_misc");
}
