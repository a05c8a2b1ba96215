// Stand-in for JEI's IRecipeCatalystRegistration (not served here): only what Draconic Next calls; keeps what is registered.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The blocks or items that craft each recipe type.
public final class IRecipeCatalystRegistration {
    private final Map<IRecipeType<?>, List<ItemLike>> stations = new LinkedHashMap<>();

    public void addCraftingStation(IRecipeType<?> type, ItemLike... items) {
        stations.computeIfAbsent(type, t -> new ArrayList<>()).addAll(List.of(items));
    }

    public List<ItemLike> stations(IRecipeType<?> type) {
        return stations.getOrDefault(type, List.of());
    }
}
