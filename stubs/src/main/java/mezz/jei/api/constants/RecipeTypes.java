// Stand-in for JEI's RecipeTypes (not served here): only what Draconic Next calls.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeHolderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;

public final class RecipeTypes {
    public static final IRecipeHolderType<CraftingRecipe> CRAFTING = IRecipeHolderType.create(Identifier.withDefaultNamespace("crafting"));
    public static final IRecipeHolderType<SmeltingRecipe> SMELTING = IRecipeHolderType.create(Identifier.withDefaultNamespace("smelting"));

    private RecipeTypes() {
    }
}
