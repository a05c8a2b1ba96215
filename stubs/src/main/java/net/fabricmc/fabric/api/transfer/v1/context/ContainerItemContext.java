// Stand-in for Fabric's ContainerItemContext (not served here): where an item lives (its slot), so an item API can
// change the stack within a transaction.
package net.fabricmc.fabric.api.transfer.v1.context;

import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

public interface ContainerItemContext {
    /** The slot holding the item. */
    SingleSlotStorage<ItemVariant> getMainSlot();

    /** A context for the item in a slot, with nowhere else to put items. */
    static ContainerItemContext ofSingleSlot(SingleSlotStorage<ItemVariant> slot) {
        return () -> slot;
    }

    default ItemVariant getItemVariant() {
        return getMainSlot().getResource();
    }

    default long getAmount() {
        return getMainSlot().getAmount();
    }

    /** Replaces up to maxAmount of the current item by as many of newVariant; all or nothing, returns the amount replaced. */
    default long exchange(ItemVariant newVariant, long maxAmount, TransactionContext transaction) {
        ItemVariant current = getItemVariant();
        if (current.isBlank() || newVariant.isBlank() || maxAmount <= 0) return 0;
        try (Transaction nested = transaction.openNested()) {
            long extracted = getMainSlot().extract(current, maxAmount, nested);
            if (extracted > 0 && getMainSlot().insert(newVariant, extracted, nested) == extracted) {
                nested.commit();
                return extracted;
            }
        }
        return 0;
    }

    /** The API the lookup provides for this context's item, or null. */
    default <A> A find(ItemApiLookup<A, ContainerItemContext> lookup) {
        ItemVariant variant = getItemVariant();
        if (variant.isBlank()) return null;
        return lookup.find(variant.toStack((int) Math.min(Integer.MAX_VALUE, getAmount())), this);
    }
}
