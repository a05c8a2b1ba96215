package net.calvolor.draconicnext.common.machines;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * The items of a draconium chest as one immutable value: its 267 machine slots followed by the
 * 9 crafting-grid slots. Unlike vanilla container contents it has no 256-slot limit, and it keeps
 * every stack at its slot index, so it round-trips the chest exactly. Used both for the block
 * entity's saved lists and for the {@code chest_contents} component of a broken chest's item.
 */
public final class ChestContents {
    /** The most slots one value holds: the chest's slots plus its crafting grid. */
    public static final int MAX_SLOTS = DraconiumChestBlockEntity.SIZE + DraconiumChestBlockEntity.GRID;
    public static final ChestContents EMPTY = new ChestContents(List.of());

    /** One non-empty stack and the slot it sits in. */
    private record Entry(int slot, ItemStack item) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(0, MAX_SLOTS - 1).fieldOf("slot").forGetter(Entry::slot),
                ItemStack.CODEC.fieldOf("item").forGetter(Entry::item)
        ).apply(instance, Entry::new));
    }

    /** Saved as a list of slot/stack entries; empty slots are left out. */
    public static final Codec<ChestContents> CODEC = Entry.CODEC.listOf(0, MAX_SLOTS)
            .xmap(ChestContents::fromEntries, ChestContents::entries);
    /** Synced as the full slot list, empty slots included, so indexes survive. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChestContents> STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SLOTS))
                    .map(ChestContents::of, contents -> contents.items);

    // Trailing empty slots are trimmed, so equal contents compare equal whatever list they came from.
    private final List<ItemStack> items;

    /** Copies the stacks of {@code items}, slot for slot. */
    public ChestContents(List<ItemStack> items) {
        int size = Math.min(items.size(), MAX_SLOTS);
        while (size > 0 && items.get(size - 1).isEmpty()) {
            size--;
        }
        List<ItemStack> copy = new ArrayList<>(size);
        for (int slot = 0; slot < size; slot++) {
            copy.add(items.get(slot).copy());
        }
        this.items = Collections.unmodifiableList(copy);
    }

    public static ChestContents of(List<ItemStack> items) {
        ChestContents contents = new ChestContents(items);
        return contents.items.isEmpty() ? EMPTY : contents;
    }

    private static ChestContents fromEntries(List<Entry> entries) {
        int size = 0;
        for (Entry entry : entries) {
            size = Math.max(size, entry.slot() + 1);
        }
        NonNullList<ItemStack> items = NonNullList.withSize(size, ItemStack.EMPTY);
        for (Entry entry : entries) {
            items.set(entry.slot(), entry.item());
        }
        return of(items);
    }

    private List<Entry> entries() {
        List<Entry> entries = new ArrayList<>();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) {
                entries.add(new Entry(slot, items.get(slot)));
            }
        }
        return entries;
    }

    /**
     * Fills {@code target} slot for slot with copies of these stacks; slots past the end of these
     * contents are emptied, stacks past the end of {@code target} are left out.
     */
    public void copyInto(NonNullList<ItemStack> target) {
        for (int slot = 0; slot < target.size(); slot++) {
            target.set(slot, slot < items.size() ? items.get(slot).copy() : ItemStack.EMPTY);
        }
    }

    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Copies of the non-empty stacks, in slot order. */
    public List<ItemStack> nonEmptyItems() {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                stacks.add(stack.copy());
            }
        }
        return stacks;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChestContents contents) || contents.items.size() != items.size()) {
            return false;
        }
        for (int slot = 0; slot < items.size(); slot++) {
            if (!ItemStack.matches(items.get(slot), contents.items.get(slot))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (ItemStack stack : items) {
            hash = 31 * hash + (stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.getCount());
        }
        return hash;
    }

    @Override
    public String toString() {
        return "ChestContents" + items;
    }
}
