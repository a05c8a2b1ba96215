// Stand-in for NeoForge's VanillaContainerWrapper (not served here): a Container's slots as a ResourceHandler of items;
// a slot's stack is restored if the transaction aborts, and the container is marked changed when it commits.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import java.util.HashMap;
import java.util.Map;

public class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    protected final Container container;
    private final Map<Integer, SlotJournal> journals = new HashMap<>();

    protected VanillaContainerWrapper(Container container) {
        this.container = container;
    }

    public static ResourceHandler<ItemResource> of(Container container) {
        return new VanillaContainerWrapper(container);
    }

    /** The container slot behind the handler index. */
    protected int slot(int index) {
        return index;
    }

    protected boolean canInsert(int slot, ItemStack stack) {
        return container.canPlaceItem(slot, stack);
    }

    protected boolean canExtract(int slot, ItemStack stack) {
        return true;
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(slot(index)));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(slot(index)).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(resource.toStack());
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return canInsert(slot(index), resource.toStack());
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        int slot = slot(index);
        ItemStack current = container.getItem(slot);
        if (resource.isEmpty() || amount <= 0 || !canInsert(slot, resource.toStack())) return 0;
        if (!current.isEmpty() && !resource.matches(current)) return 0;
        int room = (int) getCapacityAsLong(index, resource) - current.getCount();
        int moved = Math.min(room, amount);
        if (moved <= 0) return 0;
        journal(slot).updateSnapshots(transaction);
        container.setItem(slot, resource.toStack(current.getCount() + moved));
        return moved;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        int slot = slot(index);
        ItemStack current = container.getItem(slot);
        if (resource.isEmpty() || amount <= 0 || current.isEmpty() || !resource.matches(current) || !canExtract(slot, current)) return 0;
        int moved = Math.min(current.getCount(), amount);
        journal(slot).updateSnapshots(transaction);
        container.setItem(slot, current.getCount() == moved ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - moved));
        return moved;
    }

    private SlotJournal journal(int slot) {
        return journals.computeIfAbsent(slot, SlotJournal::new);
    }

    private final class SlotJournal extends SnapshotJournal<ItemStack> {
        private final int slot;

        SlotJournal(int slot) {
            this.slot = slot;
        }

        @Override
        protected ItemStack createSnapshot() {
            return container.getItem(slot).copy();
        }

        @Override
        protected void revertToSnapshot(ItemStack snapshot) {
            container.setItem(slot, snapshot);
        }

        @Override
        protected void onRootCommit(ItemStack originalState) {
            container.setChanged();
        }
    }
}
