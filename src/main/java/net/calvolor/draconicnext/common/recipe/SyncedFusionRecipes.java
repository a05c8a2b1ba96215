/*
 * Holds on the client the last fusion recipe list received, replaces it whole on each update and
 * notifies every registered listener; until the first update, get returns an empty list.
 */
package net.calvolor.draconicnext.common.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.crafting.RecipeHolder;

public final class SyncedFusionRecipes {

    private static List<RecipeHolder<FusionRecipe>> recipes = List.of();
    private static final List<Consumer<List<RecipeHolder<FusionRecipe>>>> LISTENERS = new ArrayList<>();

    public static List<RecipeHolder<FusionRecipe>> get() {
        return recipes;
    }

    public static void listen(Consumer<List<RecipeHolder<FusionRecipe>>> listener) {
        LISTENERS.add(listener);
    }

    static void accept(List<RecipeHolder<FusionRecipe>> received) {
        recipes = List.copyOf(received);
        // Iterating over a copy lets a listener call listen during dispatch without a
        // ConcurrentModificationException. Every listener receives the same immutable list.
        for (Consumer<List<RecipeHolder<FusionRecipe>>> listener : List.copyOf(LISTENERS)) {
            listener.accept(recipes);
        }
    }

    private SyncedFusionRecipes() {
    }
}
