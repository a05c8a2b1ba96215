// Stand-in for JEI's IRecipeManager (not served here): only what Draconic Next calls.
package mezz.jei.api.recipe;

import mezz.jei.api.recipe.types.IRecipeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The runtime's recipe lists per recipe type (uid), with the hidden ones left out of what is shown.
public final class IRecipeManager {
    private final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Set<Object> hidden = new HashSet<>();

    public <T> void addRecipes(IRecipeType<T> type, List<T> added) {
        recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
    }

    public <T> void hideRecipes(IRecipeType<T> type, Collection<T> recipes) {
        hidden.addAll(recipes);
    }

    public <T> void unhideRecipes(IRecipeType<T> type, Collection<T> recipes) {
        hidden.removeAll(recipes);
    }

    /** The recipes of the type that are shown (host). */
    @SuppressWarnings("unchecked")
    public <T> List<T> shown(IRecipeType<T> type) {
        return (List<T>) recipes.getOrDefault(type, List.of()).stream().filter(r -> !hidden.contains(r)).toList();
    }
}
