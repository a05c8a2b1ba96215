// Stand-in for Minecraft's Inventory (not served here): a player's 36 main slots (0-8 the hotbar), then the worn
// armour (36 feet, 37 legs, 38 chest, 39 head) and the offhand (40), with the selected hotbar slot.
package net.minecraft.world.entity.player;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Uses Minecraft's slot layout, but container slots 36 to 40 reach a map of worn and offhand
 * stacks through the equipment mapping, while a 36-entry list holds the main slots. It has no
 * change counter, no slot packets and none of the real class's dropping or pick-block helpers.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    public static final Int2ObjectMap<EquipmentSlot> EQUIPMENT_SLOT_MAPPING;

    static {
        Int2ObjectArrayMap<EquipmentSlot> map = new Int2ObjectArrayMap<>();
        map.put(36, EquipmentSlot.FEET);
        map.put(37, EquipmentSlot.LEGS);
        map.put(38, EquipmentSlot.CHEST);
        map.put(39, EquipmentSlot.HEAD);
        map.put(40, EquipmentSlot.OFFHAND);
        EQUIPMENT_SLOT_MAPPING = Int2ObjectMaps.unmodifiable(map);
    }

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) throw new IllegalArgumentException("Invalid selected slot");
        this.selected = slot;
    }

    public ItemStack getSelectedItem() { return items.get(selected); }

    public ItemStack setSelectedItem(ItemStack stack) { return items.set(selected, stack); }

    /** A worn or offhand item (slots the equipment mapping names). */
    public ItemStack getEquipped(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setEquipped(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }

    @Override
    public int getContainerSize() { return INVENTORY_SIZE + EQUIPMENT_SLOT_MAPPING.size(); }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        for (ItemStack stack : equipment.values()) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        EquipmentSlot equipmentSlot = EQUIPMENT_SLOT_MAPPING.get(slot);
        return equipmentSlot == null ? ItemStack.EMPTY : getEquipped(equipmentSlot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            items.set(slot, stack);
        } else {
            EquipmentSlot equipmentSlot = EQUIPMENT_SLOT_MAPPING.get(slot);
            if (equipmentSlot != null) setEquipped(equipmentSlot, stack);
        }
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        else setChanged();
        return taken;
    }

    public void removeItem(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (getItem(slot) == stack) {
                setItem(slot, ItemStack.EMPTY);
                return;
            }
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (slot >= 0 && slot < INVENTORY_SIZE) {
            items.set(slot, ItemStack.EMPTY);
        } else {
            EquipmentSlot equipmentSlot = EQUIPMENT_SLOT_MAPPING.get(slot);
            if (equipmentSlot != null) equipment.put(equipmentSlot, ItemStack.EMPTY);
        }
        return stack;
    }

    /**
     * Does nothing here, whereas Minecraft's Inventory counts every change so that others can
     * notice edits.
     */
    @Override
    public void setChanged() {}

    @Override
    public boolean stillValid(Player player) { return player.isAlive() && player == this.player; }

    @Override
    public void clearContent() {
        items.clear();
        equipment.clear();
    }

    public int getFreeSlot() {
        for (int slot = 0; slot < items.size(); slot++) if (items.get(slot).isEmpty()) return slot;
        return NOT_FOUND_INDEX;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack stack) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, stack)
                && destination.isStackable() && destination.getCount() < getMaxStackSize(destination);
    }

    /** The slot where the stack can be merged: the selected slot, the offhand, then the main slots in order. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int slot = 0; slot < items.size(); slot++) if (hasRemainingSpaceForItem(items.get(slot), stack)) return slot;
        return NOT_FOUND_INDEX;
    }

    /** Puts as much of the stack as fits into the inventory (shrinking it); true if all of it went in. */
    public boolean add(ItemStack stack) { return add(NOT_FOUND_INDEX, stack); }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == NOT_FOUND_INDEX) {
            while (!stack.isEmpty()) {
                int target = getSlotWithRemainingSpace(stack);
                if (target == NOT_FOUND_INDEX) target = getFreeSlot();
                if (target == NOT_FOUND_INDEX) break;
                ItemStack present = getItem(target);
                if (present.isEmpty()) {
                    int amount = Math.min(stack.getCount(), getMaxStackSize(stack));
                    setItem(target, stack.split(amount));
                } else {
                    int amount = Math.min(stack.getCount(), getMaxStackSize(present) - present.getCount());
                    present.grow(amount);
                    stack.shrink(amount);
                    setChanged();
                }
            }
        } else if (getItem(slot).isEmpty()) {
            setItem(slot, stack.copyAndClear());
        }
        if (!stack.isEmpty() && player != null && player.hasInfiniteMaterials()) stack.setCount(0);
        return stack.isEmpty();
    }

    public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }

    /** Adds the stack to the inventory; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        add(stack);
        if (!stack.isEmpty() && player != null) player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        return contains(other -> !other.isEmpty() && ItemStack.isSameItemSameComponents(other, stack));
    }

    public boolean contains(TagKey<Item> tag) { return contains(stack -> !stack.isEmpty() && stack.is(tag)); }

    public boolean contains(Predicate<ItemStack> predicate) {
        for (int slot = 0; slot < getContainerSize(); slot++) if (predicate.test(getItem(slot))) return true;
        return false;
    }

    public int countItem(Item item) {
        int count = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Counts the matching items here and in the crafting slots (maxCount 0), or removes up to maxCount of them
     * (maxCount -1: all); returns how many were counted or removed.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, int maxCount, Container craftSlots) {
        int done = clearOrCount(this, predicate, maxCount);
        if (craftSlots != null) done += clearOrCount(craftSlots, predicate, maxCount < 0 ? -1 : maxCount == 0 ? 0 : Math.max(0, maxCount - done));
        return done;
    }

    private static int clearOrCount(Container container, Predicate<ItemStack> predicate, int maxCount) {
        int done = 0;
        boolean countOnly = maxCount == 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!countOnly && maxCount > 0 && done >= maxCount) break;
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty() || !predicate.test(stack)) continue;
            int amount = countOnly || maxCount < 0 ? stack.getCount() : Math.min(stack.getCount(), maxCount - done);
            done += amount;
            if (!countOnly) {
                stack.shrink(amount);
                if (stack.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
                container.setChanged();
            }
        }
        return done;
    }

    /** Lets each main item tick (its inventoryTick), as the game does every tick for a player's items. */
    public void tick() {
        if (player == null || !(player.level() instanceof ServerLevel level)) return;
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty()) stack.inventoryTick(level, player, slot == selected ? EquipmentSlot.MAINHAND : null);
        }
        for (Map.Entry<EquipmentSlot, ItemStack> entry : equipment.entrySet()) {
            if (!entry.getValue().isEmpty()) entry.getValue().inventoryTick(level, player, entry.getKey());
        }
    }

    public void fillStackedContents(StackedItemContents contents) {
        for (ItemStack stack : items) contents.accountSimpleStack(stack);
    }
}
