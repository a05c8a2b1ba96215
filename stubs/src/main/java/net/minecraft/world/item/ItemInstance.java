// Stand-in for Minecraft's ItemInstance (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentType;

/** An item with a count and components: what loot context parameters and enchantment look-ups read. */
public interface ItemInstance extends DataComponentGetter {
    Item getItem();

    int getCount();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }
}
