// Stand-in host: JEI's runtime (not served here): takes the JEI plug-ins that the loader found and, as JEI does once
// the client has received the recipes, calls their registration steps in JEI's order, then hands each the runtime.
// What they registered stays in the registration objects, for the host and tests to read back.
package mezz.jei.standin;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import java.util.List;

public final class StandinJei {
    private static StandinJei current;

    private final ISubtypeRegistration subtypes = new ISubtypeRegistration();
    private final IRecipeCategoryRegistration categories = new IRecipeCategoryRegistration(new IJeiHelpers());
    private final IRecipeManager recipeManager = new IRecipeManager();
    private final IRecipeRegistration recipes = new IRecipeRegistration(recipeManager);
    private final IRecipeTransferRegistration transfers = new IRecipeTransferRegistration();
    private final IRecipeCatalystRegistration catalysts = new IRecipeCatalystRegistration();
    private final IGuiHandlerRegistration guiHandlers = new IGuiHandlerRegistration();
    private final IJeiRuntime runtime = new IJeiRuntime(recipeManager);

    private StandinJei() {
    }

    /** JEI starts with the plug-ins: each registration step for every plug-in, then the runtime for every plug-in. */
    public static StandinJei start(List<IModPlugin> plugins) {
        StandinJei jei = new StandinJei();
        plugins.forEach(plugin -> plugin.registerItemSubtypes(jei.subtypes));
        plugins.forEach(plugin -> plugin.registerCategories(jei.categories));
        plugins.forEach(plugin -> plugin.registerRecipes(jei.recipes));
        plugins.forEach(plugin -> plugin.registerRecipeTransferHandlers(jei.transfers));
        plugins.forEach(plugin -> plugin.registerRecipeCatalysts(jei.catalysts));
        plugins.forEach(plugin -> plugin.registerGuiHandlers(jei.guiHandlers));
        current = jei;
        // start never calls onRuntimeUnavailable, which JEI calls when its runtime goes away.
        plugins.forEach(plugin -> plugin.onRuntimeAvailable(jei.runtime));
        return jei;
    }

    /** The running JEI, or null before the start. */
    public static StandinJei get() {
        return current;
    }

    public ISubtypeRegistration subtypes() {
        return subtypes;
    }

    public IRecipeCategoryRegistration categories() {
        return categories;
    }

    public IRecipeRegistration recipes() {
        return recipes;
    }

    public IRecipeTransferRegistration transfers() {
        return transfers;
    }

    public IRecipeCatalystRegistration catalysts() {
        return catalysts;
    }

    public IGuiHandlerRegistration guiHandlers() {
        return guiHandlers;
    }

    public IJeiRuntime runtime() {
        return runtime;
    }

    /** The category registered for the recipe type, or null. */
    @SuppressWarnings("unchecked")
    public <T> IRecipeCategory<T> category(IRecipeType<T> type) {
        return (IRecipeCategory<T>) categories.categories().stream()
                .filter(category -> category.getRecipeType().getUid().equals(type.getUid()))
                .findFirst().orElse(null);
    }

    /** A recipe laid out by its type's category, as JEI's recipe screen lays it out (no focus). */
    public <T> IRecipeLayoutBuilder layout(IRecipeType<T> type, T recipe) {
        IRecipeLayoutBuilder builder = new IRecipeLayoutBuilder();
        category(type).setRecipe(builder, recipe, new IFocusGroup() {
        });
        return builder;
    }
}
