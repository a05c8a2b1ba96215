// Stand-in for Minecraft's StackedContentsCompatible (not served here): only what Draconic Next calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.StackedItemContents;

/** A container that can list its stacks for the recipe book. */
public interface StackedContentsCompatible {
    void fillStackedContents(StackedItemContents contents);
}
