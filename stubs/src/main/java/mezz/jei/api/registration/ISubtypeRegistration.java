// Stand-in for JEI's ISubtypeRegistration (not served here): only what Draconic Next calls; keeps what is registered.
package mezz.jei.api.registration;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ISubtypeRegistration {
    private final Map<Item, ISubtypeInterpreter<ItemStack>> interpreters = new LinkedHashMap<>();

    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        interpreters.put(item, interpreter);
    }

    public Map<Item, ISubtypeInterpreter<ItemStack>> interpreters() {
        return interpreters;
    }
}
