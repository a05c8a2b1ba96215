// Stand-in for NeoForge's ItemAccess (not served here): access to the items in one place (a handler's slot, a stack),
// through which an item's capabilities are looked up and the items exchanged for others.
package net.neoforged.neoforge.transfer.access;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public interface ItemAccess {
    ItemResource getResource();

    int getAmount();

    /** Replaces count of the current items by count of the new resource; returns count, or 0 if it cannot. */
    int exchange(ItemResource resource, int count, TransactionContext transaction);

    default <T> T getCapability(ItemCapability<T, ItemAccess> capability) {
        ItemResource resource = getResource();
        return resource.isEmpty() ? null : capability.getCapability(resource.toStack(getAmount()), this);
    }

    /** The items in one index of a handler. */
    static ItemAccess forHandlerIndex(ResourceHandler<ItemResource> handler, int index) {
        return new ItemAccess() {
            @Override
            public ItemResource getResource() {
                return handler.getResource(index);
            }

            @Override
            public int getAmount() {
                return (int) handler.getAmountAsLong(index);
            }

            @Override
            public int exchange(ItemResource resource, int count, TransactionContext transaction) {
                ItemResource current = getResource();
                if (count <= 0 || current.isEmpty() || getAmount() < count || !handler.isValid(index, resource)) return 0;
                if (handler.extract(index, current, count, transaction) != count) return 0;
                return handler.insert(index, resource, count, transaction) == count ? count : 0;
            }
        };
    }

    /** A read-only access to a stack: its items cannot be exchanged. */
    static ItemAccess forStack(ItemStack stack) {
        return new ItemAccess() {
            @Override
            public ItemResource getResource() {
                return ItemResource.of(stack);
            }

            @Override
            public int getAmount() {
                return stack.getCount();
            }

            @Override
            public int exchange(ItemResource resource, int count, TransactionContext transaction) {
                return 0;
            }
        };
    }
}
