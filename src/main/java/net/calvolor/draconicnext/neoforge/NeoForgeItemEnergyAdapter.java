/*
 * Presents an energy item held in an ItemAccess as an energy handler. Reads come from a detached
 * energy store built from the stack. Insert and extract change that store, then write its new
 * amount back by exchanging the item for a copy carrying updated capacitor data, all inside the
 * caller's transaction.
 */
package net.calvolor.draconicnext.neoforge;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.CapacitorItem;
import net.calvolor.draconicnext.common.item.EnergyItem;

public final class NeoForgeItemEnergyAdapter implements EnergyHandler {
    private final ItemAccess access;
    public NeoForgeItemEnergyAdapter(ItemAccess access) { this.access = access; }
    @Override public long getAmountAsLong() {
        ItemStack stack = access.getResource().toStack();
        // Items that are not EnergyItem report 0 amount and 0 capacity.
        return stack.getItem() instanceof EnergyItem energy ? energy.detachedEnergy(stack).amount() : 0L;
    }
    @Override public long getCapacityAsLong() {
        ItemStack stack = access.getResource().toStack();
        return stack.getItem() instanceof EnergyItem energy ? energy.detachedEnergy(stack).limits().capacity() : 0L;
    }
    @Override public int insert(int amount, TransactionContext transaction) { return transfer(amount, transaction, true); }
    @Override public int extract(int amount, TransactionContext transaction) { return transfer(amount, transaction, false); }
    private int transfer(int amount, TransactionContext transaction, boolean insert) {
        if (amount < 0) throw new IllegalArgumentException("Negative energy request");
        ItemResource resource = access.getResource();
        ItemStack stack = resource.toStack();
        // Only a single item can be charged or drained; stacks of any other size, and items that
        // are not EnergyItem, move nothing.
        if (access.getAmount() != 1 || !(stack.getItem() instanceof EnergyItem energy)) return 0;
        EnergyStore energyStore = energy.detachedEnergy(stack);
        int changed = (int)(insert ? energyStore.insert(amount, false) : energyStore.extract(amount, false));
        // Nothing changed means there is nothing to write back.
        if (changed == 0) return 0;
        // The replacement carries the detached store's new amount in the portable energy
        // component, built from the stack's existing capacitor data.
        ItemResource replacement = resource.with(DraconicNext.content().portableEnergy.get(), CapacitorItem.data(stack).withEnergy(energyStore.amount()));
        // If the rebuilt resource equals the old one, no exchange is needed; otherwise the change
        // counts only when the access takes exactly one replacement, and 0 is reported if it does
        // not.
        return replacement.equals(resource) || access.exchange(replacement, 1, transaction) == 1 ? changed : 0;
    }
}
