// Stand-in for JEI's IJeiRuntime (not served here): only what Draconic Next calls.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IRecipeManager;

public final class IJeiRuntime {
    private final IRecipeManager recipeManager;

    public IJeiRuntime(IRecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public IRecipeManager getRecipeManager() {
        return recipeManager;
    }
}
