// Stand-in for JEI's IRecipeRegistration (not served here): only what Draconic Next calls; keeps what is registered.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;

// Recipes go into the recipe manager that the runtime then holds; info pages are kept here.
public final class IRecipeRegistration {
    public record InfoPage(List<ItemStack> stacks, List<Component> paragraphs) {
    }

    private final IRecipeManager recipeManager;
    private final List<InfoPage> infoPages = new ArrayList<>();

    public IRecipeRegistration(IRecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    public <T> void addRecipes(IRecipeType<T> type, List<T> recipes) {
        recipeManager.addRecipes(type, recipes);
    }

    public void addItemStackInfo(List<ItemStack> stacks, Component... paragraphs) {
        infoPages.add(new InfoPage(List.copyOf(stacks), List.of(paragraphs)));
    }

    public List<InfoPage> infoPages() {
        return infoPages;
    }
}
