/*
 * Lets Team Reborn energy callers charge and drain an item held in a ContainerItemContext. Each
 * transfer builds a detached EnergyStore from the current stack and moves energy on that copy. It
 * then writes the resulting amount into the stack's portable energy data and swaps the new variant
 * into the context under the caller's transaction. Amount and capacity are read through the same
 * detached view and are zero for items that are not EnergyItem.
 */
package net.calvolor.draconicnext.fabric;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.CapacitorItem;
import net.calvolor.draconicnext.common.item.EnergyItem;

import team.reborn.energy.api.EnergyStorage;

public final class FabricItemEnergyAdapter implements EnergyStorage {
    private final ContainerItemContext context;

    public FabricItemEnergyAdapter(ContainerItemContext context) {
        this.context = context;
    }

    @Override
    public long getAmount() {
        var stack = context.getItemVariant().toStack();
        return stack.getItem() instanceof EnergyItem capacitor ? capacitor.detachedEnergy(stack).amount() : 0L;
    }

    @Override
    public long getCapacity() {
        var stack = context.getItemVariant().toStack();
        return stack.getItem() instanceof EnergyItem capacitor ? capacitor.detachedEnergy(stack).limits().capacity() : 0L;
    }

    @Override
    public boolean supportsInsertion() { return true; }

    @Override
    public boolean supportsExtraction() { return true; }

    @Override
    public long insert(long amount, TransactionContext transaction) {
        return transfer(amount, transaction, true);
    }

    @Override
    public long extract(long amount, TransactionContext transaction) {
        return transfer(amount, transaction, false);
    }

    private long transfer(long amount, TransactionContext transaction, boolean insert) {
        if (amount < 0) throw new IllegalArgumentException("Negative energy request");
        var variant = context.getItemVariant();
        ItemStack stack = variant.toStack();
        // Only a context holding exactly one energy item is served, so a slot holding two such
        // items moves nothing.
        if (variant.isBlank() || context.getAmount() != 1 || !(stack.getItem() instanceof EnergyItem capacitor)) {
            return 0L;
        }
        EnergyStore store = capacitor.detachedEnergy(stack);
        // Not simulated: the detached store is a working copy, and its new amount is what gets
        // written back into the stack below.
        long moved = insert ? store.insert(amount, false) : store.extract(amount, false);
        if (moved == 0) {
            return 0L;
        }
        // The change is applied by swapping the stack in the context, so the transaction can roll it back.
        stack.set(DraconicNext.content().portableEnergy.get(), CapacitorItem.data(stack).withEnergy(store.amount()));
        var replacement = ItemVariant.of(stack);
        // If the exchange is refused, the move is reported as zero and the context's item is left
        // as it was. An identical variant needs no exchange.
        if (!replacement.equals(variant) && context.exchange(replacement, 1L, transaction) != 1L) {
            return 0L;
        }
        return moved;
    }
}
