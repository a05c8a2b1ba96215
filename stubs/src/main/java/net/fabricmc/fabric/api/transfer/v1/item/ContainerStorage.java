// Stand-in for Fabric's ContainerStorage (not served here): a Container's slots as item storages, seen from one side
// (a WorldlyContainer's face rules apply when a side is given). Changes are undone when the transaction aborts, and the
// container is marked changed after the outer commit.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ContainerStorage implements Storage<ItemVariant> {
    private final Container container;
    private final Direction side;
    private final List<SingleSlotStorage<ItemVariant>> slots = new ArrayList<>();

    private ContainerStorage(Container container, Direction side) {
        this.container = container;
        this.side = side;
        // This stub builds the slot list once, from the container's size at construction, whereas
        // Fabric resizes its slot list when the container's size changes.
        for (int i = 0; i < container.getContainerSize(); i++) {
            slots.add(new Slot(i));
        }
    }

    /** The container's slots; side null means all slots without face rules. */
    public static ContainerStorage of(Container container, Direction side) {
        // Each call makes a new wrapper in this stub, whereas Fabric keeps one wrapper per
        // container and returns it again on later calls.
        return new ContainerStorage(container, side);
    }

    /** Every slot of the container (face rules still apply to insert and extract). */
    public List<SingleSlotStorage<ItemVariant>> getSlots() {
        return slots;
    }

    public SingleSlotStorage<ItemVariant> getSlot(int slot) {
        return slots.get(slot);
    }

    /** The slots reachable from the side: a WorldlyContainer's slots for that face, else all. */
    private int[] reachable() {
        if (side != null && container instanceof WorldlyContainer worldly) {
            return worldly.getSlotsForFace(side);
        }
        int[] all = new int[slots.size()];
        for (int i = 0; i < all.length; i++) all[i] = i;
        return all;
    }

    @Override
    public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        checkArguments(resource, maxAmount);
        long inserted = 0;
        // Slots that already hold the resource first, then empty ones.
        for (int pass = 0; pass < 2 && inserted < maxAmount; pass++) {
            for (int i : reachable()) {
                boolean empty = container.getItem(i).isEmpty();
                if (pass == 0 ? !empty : empty) {
                    inserted += slots.get(i).insert(resource, maxAmount - inserted, transaction);
                    if (inserted >= maxAmount) break;
                }
            }
        }
        return inserted;
    }

    @Override
    public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
        checkArguments(resource, maxAmount);
        long extracted = 0;
        for (int i : reachable()) {
            if (extracted >= maxAmount) break;
            extracted += slots.get(i).extract(resource, maxAmount - extracted, transaction);
        }
        return extracted;
    }

    @Override
    public Iterator<StorageView<ItemVariant>> iterator() {
        List<StorageView<ItemVariant>> views = new ArrayList<>();
        for (int i : reachable()) views.add(slots.get(i));
        return views.iterator();
    }

    private static void checkArguments(ItemVariant resource, long maxAmount) {
        if (resource.isBlank()) throw new IllegalArgumentException("Blank item variant");
        if (maxAmount < 0) throw new IllegalArgumentException("Negative amount " + maxAmount);
    }

    private final class Slot extends SnapshotParticipant<ItemStack> implements SingleSlotStorage<ItemVariant> {
        private final int index;

        Slot(int index) {
            this.index = index;
        }

        @Override
        public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            checkArguments(resource, maxAmount);
            ItemStack current = container.getItem(index);
            if (!current.isEmpty() && !resource.matches(current)) return 0;
            ItemStack one = resource.toStack();
            if (!container.canPlaceItem(index, one)) return 0;
            if (side != null && container instanceof WorldlyContainer worldly && !worldly.canPlaceItemThroughFace(index, one, side)) return 0;
            long space = container.getMaxStackSize(one) - current.getCount();
            int inserted = (int) Math.max(0, Math.min(space, maxAmount));
            if (inserted == 0) return 0;
            updateSnapshots(transaction);
            container.setItem(index, resource.toStack(current.getCount() + inserted));
            return inserted;
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            checkArguments(resource, maxAmount);
            ItemStack current = container.getItem(index);
            if (current.isEmpty() || !resource.matches(current)) return 0;
            if (side != null && container instanceof WorldlyContainer worldly && !worldly.canTakeItemThroughFace(index, current, side)) return 0;
            int extracted = (int) Math.min(current.getCount(), maxAmount);
            if (extracted == 0) return 0;
            updateSnapshots(transaction);
            int left = current.getCount() - extracted;
            container.setItem(index, left == 0 ? ItemStack.EMPTY : current.copyWithCount(left));
            return extracted;
        }

        @Override
        public boolean isResourceBlank() {
            return container.getItem(index).isEmpty();
        }

        @Override
        public ItemVariant getResource() {
            return ItemVariant.of(container.getItem(index));
        }

        @Override
        public long getAmount() {
            return container.getItem(index).getCount();
        }

        @Override
        public long getCapacity() {
            ItemStack current = container.getItem(index);
            return current.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(current);
        }

        @Override
        protected ItemStack createSnapshot() {
            return container.getItem(index).copy();
        }

        @Override
        protected void readSnapshot(ItemStack snapshot) {
            container.setItem(index, snapshot);
        }

        @Override
        protected void onFinalCommit() {
            container.setChanged();
        }
    }
}
