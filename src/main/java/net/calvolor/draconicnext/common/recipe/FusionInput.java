/*
 * Holds an immutable recipe input: one catalyst stack, the injector stacks, and a parallel list
 * with each injector's tier. Slot 0 is the catalyst and slot n is injector n-1.
 */
package net.calvolor.draconicnext.common.recipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

public record FusionInput(ItemStack catalyst, List<ItemStack> injectors, List<Integer> tiers) implements RecipeInput {

    public FusionInput {
        // Copying first means later changes to the caller's lists cannot break the equal-length
        // rule checked below.
        injectors = List.copyOf(injectors);
        tiers = List.copyOf(tiers);
        if (injectors.size() != tiers.size()) {
            throw new IllegalArgumentException("Injector item/tier counts differ");
        }
    }

    @Override
    public net.minecraft.world.item.ItemStack getItem(int slot) {
        return slot == 0 ? catalyst : injectors.get(slot - 1);
    }

    @Override
    public int size() {
        return 1 + injectors.size();
    }
}
