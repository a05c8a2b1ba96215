// Stand-in for NeoForge's ItemResource (not served here): an item with its data components (a one-item stack copy).
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.Resource;

public final class ItemResource implements Resource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);

    private final ItemStack stack;

    private ItemResource(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    @Override
    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /** A stack of one of this resource. */
    public ItemStack toStack() {
        return stack.copy();
    }

    /** A stack of count of this resource. */
    public ItemStack toStack(int count) {
        return stack.copyWithCount(count);
    }

    /** This resource with the component set to the value. */
    public <D> ItemResource with(DataComponentType<D> type, D value) {
        ItemStack copy = stack.copy();
        copy.set(type, value);
        return new ItemResource(copy);
    }

    public boolean matches(ItemStack other) {
        return ItemStack.isSameItemSameComponents(stack, other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemResource other && (stack.isEmpty() ? other.stack.isEmpty() : ItemStack.isSameItemSameComponents(stack, other.stack));
    }

    @Override
    public int hashCode() {
        // Hashes the item alone, where NeoForge also hashes components; equal resources still hash
        // alike.
        return stack.isEmpty() ? 0 : stack.getItem().hashCode();
    }
}
