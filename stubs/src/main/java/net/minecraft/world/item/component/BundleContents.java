// Stand-in for Minecraft's BundleContents (not served here): only what Draconic Next calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The stacks inside a bundle. */
public record BundleContents(List<ItemStack> items) {
    public static final BundleContents EMPTY = new BundleContents(List.of());

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
