// Stand-in for JEI's IRecipeSlotBuilder (not served here): only what Draconic Next calls.
package mezz.jei.api.gui.builder;

import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import java.util.ArrayList;
import java.util.List;

// One slot of a recipe's layout: input or output, its place, name, the stacks it cycles through, tooltip callbacks.
public final class IRecipeSlotBuilder {
    private final boolean output;
    private final int x, y;
    private String name;
    private final List<ItemStack> stacks = new ArrayList<>();
    private final List<IRecipeSlotRichTooltipCallback> tooltips = new ArrayList<>();

    IRecipeSlotBuilder(boolean output, int x, int y) {
        this.output = output;
        this.x = x;
        this.y = y;
    }

    public IRecipeSlotBuilder setSlotName(String name) {
        this.name = name;
        return this;
    }

    // An ingredient shows one stack of each of its items.
    public IRecipeSlotBuilder add(Ingredient ingredient) {
        ingredient.items().map(Holder::value).map(ItemStack::new).forEach(stacks::add);
        return this;
    }

    public IRecipeSlotBuilder add(ItemStack stack) {
        stacks.add(stack);
        return this;
    }

    public IRecipeSlotBuilder addItemStacks(List<ItemStack> added) {
        stacks.addAll(added);
        return this;
    }

    public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
        tooltips.add(callback);
        return this;
    }

    public boolean output() {
        return output;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public String name() {
        return name;
    }

    public List<ItemStack> stacks() {
        return stacks;
    }

    public List<IRecipeSlotRichTooltipCallback> tooltipCallbacks() {
        return tooltips;
    }
}
