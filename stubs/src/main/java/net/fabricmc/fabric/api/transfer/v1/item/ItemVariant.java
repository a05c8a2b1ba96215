// Stand-in for Fabric's ItemVariant (not served here): an item with its data components, without a count.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.Objects;

public final class ItemVariant {
    private static final ItemVariant BLANK = new ItemVariant(ItemStack.EMPTY);

    private final ItemStack stack; // count 1; never handed out (toStack copies)

    private ItemVariant(ItemStack stack) {
        this.stack = stack;
    }

    public static ItemVariant blank() {
        return BLANK;
    }

    /** The stack's item and components; blank for an empty stack. */
    public static ItemVariant of(ItemStack stack) {
        return stack.isEmpty() ? BLANK : new ItemVariant(stack.copyWithCount(1));
    }

    public static ItemVariant of(ItemLike item) {
        return of(new ItemStack(item));
    }

    public boolean isBlank() {
        return stack.isEmpty();
    }

    public Item getItem() {
        return stack.getItem();
    }

    /** True if the stack holds this variant's item with the same components (any count). */
    public boolean matches(ItemStack other) {
        return ItemStack.isSameItemSameComponents(stack, other);
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return isBlank() || count <= 0 ? ItemStack.EMPTY : stack.copyWithCount(count);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ItemVariant other && ItemStack.isSameItemSameComponents(stack, other.stack);
    }

    @Override
    public int hashCode() {
        return isBlank() ? 0 : Objects.hashCode(stack.getItem());
    }

    @Override
    public String toString() {
        return isBlank() ? "ItemVariant{blank}" : "ItemVariant{" + stack.getItem() + "}";
    }
}
