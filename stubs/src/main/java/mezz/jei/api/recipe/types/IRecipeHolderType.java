// Stand-in for JEI's IRecipeHolderType (not served here): only what Draconic Next calls.
package mezz.jei.api.recipe.types;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

// A recipe type whose recipes are vanilla recipe holders.
public interface IRecipeHolderType<T extends Recipe<?>> extends IRecipeType<RecipeHolder<T>> {
    static <T extends Recipe<?>> IRecipeHolderType<T> create(Identifier uid) {
        return new Simple<>(uid);
    }

    // Equal when the uids are.
    record Simple<T extends Recipe<?>>(Identifier uid) implements IRecipeHolderType<T> {
        @Override
        public Identifier getUid() {
            return uid;
        }
    }
}
