// Stand-in for Minecraft's CustomRecipe (not served here): only what Draconic Next calls.
package net.minecraft.world.item.crafting;

/** A crafting recipe with its own code instead of a pattern. */
public abstract class CustomRecipe implements CraftingRecipe {
    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }

    @Override
    public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();
}
