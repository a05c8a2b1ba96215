// Stand-in for Minecraft's ItemLike (not served here): only what Draconic Next calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
