// Stand-in for JEI's IRecipesGui (not served here): only what Draconic Next calls.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.types.IRecipeType;

import java.util.List;

// JEI's recipe screen: opens on the recipes of the given types.
public interface IRecipesGui {
    void showTypes(List<IRecipeType<?>> types);
}
