// Stand-in for JEI's ICodecHelper (not served here): only what Draconic Next calls.
package mezz.jei.api.helpers;

import com.mojang.serialization.Codec;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;

public interface ICodecHelper {
    <T> Codec<T> getSlowRecipeCategoryCodec(IRecipeCategory<T> recipeCategory, IRecipeManager recipeManager);
}
