package net.calvolor.draconicnext.common.tools;

import net.minecraft.world.item.ItemStack;

/**
 * A tool item that has a reaper level.
 */
public interface ReaperItem {

    /** The reaper level of the given stack. */
    int reaperLevel(ItemStack stack);

}
