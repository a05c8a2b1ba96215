// Stand-in for Minecraft's FuelValues (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Burn times of fuel items, in ticks. The levels start with the game's burn times of the fuel items stood in for (see Level). */
public final class FuelValues {
    private final Map<Item, Integer> values;

    private FuelValues(Map<Item, Integer> values) { this.values = Map.copyOf(values); }

    public boolean isFuel(ItemStack stack) { return values.containsKey(stack.getItem()); }

    public int burnDuration(ItemStack stack) { return stack.isEmpty() ? 0 : values.getOrDefault(stack.getItem(), 0); }

    public static final class Builder {
        private final Map<Item, Integer> values = new HashMap<>();

        public Builder add(Item item, int ticks) { values.put(item, ticks); return this; }

        public FuelValues build() { return new FuelValues(values); }
    }
}
