// Stand-in for JEI's IRecipeType (not served here): only what Draconic Next calls.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;

// A kind of recipe that JEI shows, with one category; T is the recipe object the category lays out.
public interface IRecipeType<T> {
    Identifier getUid();
}
