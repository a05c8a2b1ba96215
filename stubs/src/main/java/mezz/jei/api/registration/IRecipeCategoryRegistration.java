// Stand-in for JEI's IRecipeCategoryRegistration (not served here): only what Draconic Next calls; keeps what is registered.
package mezz.jei.api.registration;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.category.IRecipeCategory;

import java.util.ArrayList;
import java.util.List;

public final class IRecipeCategoryRegistration {
    private final IJeiHelpers helpers;
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();

    public IRecipeCategoryRegistration(IJeiHelpers helpers) {
        this.helpers = helpers;
    }

    public IJeiHelpers getJeiHelpers() {
        return helpers;
    }

    public void addRecipeCategories(IRecipeCategory<?>... added) {
        categories.addAll(List.of(added));
    }

    public List<IRecipeCategory<?>> categories() {
        return categories;
    }
}
