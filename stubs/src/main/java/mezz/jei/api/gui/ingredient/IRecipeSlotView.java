// Stand-in for JEI's IRecipeSlotView (not served here): only what Draconic Next calls.
package mezz.jei.api.gui.ingredient;

import net.minecraft.world.item.ItemStack;

import java.util.Optional;

// One slot of a shown recipe: the stack it shows now (of those it cycles through).
public final class IRecipeSlotView {
    private final ItemStack displayed;

    public IRecipeSlotView(ItemStack displayed) {
        this.displayed = displayed;
    }

    public Optional<ItemStack> getDisplayedItemStack() {
        return Optional.ofNullable(displayed);
    }
}
