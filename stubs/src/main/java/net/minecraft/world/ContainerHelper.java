// Stand-in for Minecraft's ContainerHelper (not served here): only what Draconic Next calls.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    /** Saves the non-empty stacks with their slots as the "Items" list. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> stacks) {
        saveAllItems(output, stacks, true);
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> stacks, boolean alwaysPutTag) {
        ValueOutput.TypedOutputList<ItemStackWithSlot> list = output.list("Items", ItemStackWithSlot.CODEC);
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (!stack.isEmpty()) list.add(new ItemStackWithSlot(i, stack));
        }
        if (list.isEmpty() && !alwaysPutTag) output.discard("Items");
    }

    /** Puts the saved stacks back into their slots (slots not in the save are left as they are). */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> stacks) {
        for (ItemStackWithSlot saved : input.listOrEmpty("Items", ItemStackWithSlot.CODEC)) {
            if (saved.isValidInContainer(stacks.size())) stacks.set(saved.slot(), saved.stack());
        }
    }

    /** Splits up to amount off the stack in the slot. */
    public static ItemStack removeItem(List<ItemStack> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).isEmpty() && amount > 0
                ? stacks.get(slot).split(amount) : ItemStack.EMPTY;
    }

    /** Takes the whole stack out of the slot. */
    public static ItemStack takeItem(List<ItemStack> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }
}
