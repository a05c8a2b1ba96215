// Stand-in for Minecraft's SynchedEntityData (not served here): an entity's synced values by accessor id; setting a
// different value tells the holder (onSyncedDataUpdated).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    // Next free id per class; a subclass continues from its nearest superclass that defined ids.
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final SyncedDataHolder holder;
    private final DataItem<?>[] items;

    private SynchedEntityData(SyncedDataHolder holder, DataItem<?>[] items) {
        this.holder = holder;
        this.items = items;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = NEXT_ID.computeIfAbsent(owner, SynchedEntityData::firstIdFor);
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int firstIdFor(Class<?> owner) {
        for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
            Integer next = NEXT_ID.get(c);
            if (next != null) return next;
        }
        return 0;
    }

    private DataItem<?> item(EntityDataAccessor<?> accessor) {
        if (accessor.id() >= items.length || items[accessor.id()] == null) {
            throw new IllegalArgumentException("Data value id " + accessor.id() + " is not defined for " + holder);
        }
        return items[accessor.id()];
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return accessor.id() < items.length && items[accessor.id()] != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return ((DataItem<T>) item(accessor)).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    @SuppressWarnings("unchecked")
    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = (DataItem<T>) item(accessor);
        if (force || !Objects.equals(item.value, value)) {
            item.value = accessor.serializer().copy(value);
            item.dirty = true;
            holder.onSyncedDataUpdated(accessor);
        }
    }

    /** Stand-in plumbing: takes the other's values (what a client does with the server's), as set() does. */
    @SuppressWarnings("unchecked")
    public void copyFrom(SynchedEntityData other) {
        for (int i = 0; i < Math.min(items.length, other.items.length); i++) {
            if (items[i] != null && other.items[i] != null) set((EntityDataAccessor<Object>) items[i].accessor, other.items[i].value);
        }
    }

    public boolean isDirty() {
        for (DataItem<?> item : items) if (item != null && item.dirty) return true;
        return false;
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id());
            items.put(accessor.id(), new DataItem<>(accessor, accessor.serializer().copy(value)));
            return this;
        }

        public SynchedEntityData build() {
            // The array runs to the highest defined id, and undefined ids below it stay null, so
            // hasItem reports them false. Minecraft's builder instead sizes the array by the ids
            // registered for the holder's class, and build fails when any of them was not defined.
            int size = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            DataItem<?>[] array = new DataItem<?>[size];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(holder, array);
        }
    }
}
