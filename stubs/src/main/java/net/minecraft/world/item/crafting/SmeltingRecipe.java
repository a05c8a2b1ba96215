// Stand-in for Minecraft's SmeltingRecipe (not served here): only what Draconic Next calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace recipe: one ingredient to one result. */
public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStack result;
    private final RecipeSerializer<SmeltingRecipe> serializer;

    public SmeltingRecipe(Ingredient input, ItemStack result, RecipeSerializer<SmeltingRecipe> serializer) {
        this.input = input;
        this.result = result;
        this.serializer = serializer;
    }

    public Ingredient input() {
        return input;
    }

    @Override
    public boolean matches(SingleRecipeInput recipeInput, Level level) {
        return input.test(recipeInput.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput recipeInput) {
        return result.copy();
    }

    @Override
    public RecipeSerializer<SmeltingRecipe> getSerializer() {
        return serializer;
    }

    @Override
    public RecipeType<SmeltingRecipe> getType() {
        return RecipeType.SMELTING;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }
}
