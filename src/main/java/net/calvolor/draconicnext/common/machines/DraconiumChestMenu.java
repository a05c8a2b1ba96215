/*
 * Builds the chest's screen menu: 267 chest slots (260 storage, five more with a 99 limit and two
 * single-item slots), a 3×3 crafting grid with a result slot, the player's 36 inventory slots, and
 * 17 synced data values describing the machine. On the server, open passes the block entity as
 * both container and machine, the grid is a ChestGrid over the entity's crafting list, and the
 * data is read live from the entity. The client constructor builds a local container, grid and
 * data array that menu synchronisation fills. slotsChanged recomputes the crafting result on the
 * server whenever the grid changes, clickMenuButton applies mode and colour requests, and
 * quickMoveStack routes shift-clicks between the slot ranges.
 */
package net.calvolor.draconicnext.common.machines;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

public final class DraconiumChestMenu extends AbstractContainerMenu {
    /**
     * Menu slot indices, in the order the constructor adds slots: 0–259 storage, 260–264 the five
     * extra slots, 265 and 266 the single-item slots, 267 the result, 268–276 the grid and 277–312
     * the player inventory. END is one past the last slot, matching the exclusive end that
     * moveItemStackTo takes.
     */
    public static final int RESULT = 267;
    public static final int GRID = 268;
    public static final int PLAYER = 277;
    public static final int END = 313;
    public static final int WIDTH = 480;
    public static final int HEIGHT = 266;

    /**
     * A button id whose bits above the low 24 equal exactly this value carries a colour request
     * (see clickMenuButton).
     */
    public static final int COLOUR_FLAG = 1 << 24;
    /**
     * Indices 0–3 hold energy and 4–7 hold capacity, each as four 16-bit parts; indices 8–16 hold
     * the single values read by the accessors below.
     */
    private static final int DATA_COUNT = 17;

    private final Container chest;
    private final CraftingContainer grid;
    private final ResultContainer result = new ResultContainer();
    private final ContainerData data;
    private final Player player;
    private final DraconiumChestBlockEntity machine;

    /**
     * Client-side constructor: there is no machine, so the grid is a plain transient 3×3
     * container, and the chest and data are local copies filled by menu synchronisation.
     */
    public DraconiumChestMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, new SimpleContainer(267), new SimpleContainerData(DATA_COUNT));
    }

    private DraconiumChestMenu(
            int containerId, Inventory inventory, DraconiumChestBlockEntity machine, Container chest, ContainerData data
    ) {
        super(MachinesContent.get().chestMenu.get(), containerId);
        this.chest = chest;
        this.data = data;
        this.player = inventory.player;
        this.machine = machine;
        // On the server the grid reads and writes the block entity's own crafting list, so its
        // contents persist with the chest and are shared by everyone viewing it.
        this.grid = machine == null
                ? new TransientCraftingContainer(this, 3, 3)
                : new ChestGrid(machine.crafting, this, machine);

        // Throws if the container has fewer than 267 slots, because slot indices up to 266 are
        // added below.
        checkContainerSize(chest, 267);
        checkContainerDataCount(data, DATA_COUNT);
        chest.startOpen(player);

        // Storage slots 0–259 form 10 rows of 26, spaced 18 pixels apart; the index is column +
        // row * 26, so row 2, column 5 is slot 57.
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 26; column++) {
                addSlot(new ValidSlot(chest, column + row * 26, 7 + column * 18, 7 + row * 18, 99));
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            addSlot(new ValidSlot(chest, 260 + slot, 45 + slot * 18, 207, 99));
        }
        // Slots 265 and 266 each hold one item; chestData reports whether slot 266 is filled as
        // the installed core.
        addSlot(new ValidSlot(chest, 265, 8, 245, 1));
        addSlot(new ValidSlot(chest, 266, 17, 207, 1));
        addSlot(new ResultSlot(player, grid, result, 0, 428, 216));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                addSlot(new Slot(grid, column + row * 3, 334 + column * 18, 198 + row * 18));
            }
        }
        // The hotbar (inventory 0–8) is added before the main inventory (9–35), so menu indices
        // 277–285 are the hotbar and 286–312 are the rest.
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 161 + column * 18, 245));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 161 + column * 18, 189 + row * 18));
            }
        }
        addDataSlots(data);
        // Fills the result slot from whatever the persisted grid already holds when the menu
        // opens.
        if (machine != null) {
            slotsChanged(grid);
        }
    }

    public long energy() {
        return longData(0);
    }

    public long capacity() {
        return longData(4);
    }

    /**
     * Progress and heat arrive scaled by 1000, so a stored 250 reads back as 0.25.
     */
    public double smeltProgress() {
        return data.get(8) / 1000.0;
    }

    public double heat() {
        return data.get(9) / 1000.0;
    }

    public DraconiumChestBlockEntity.AutoSmeltMode mode() {
        // Clamps the synced ordinal to 0–3 before it indexes the enum values.
        return DraconiumChestBlockEntity.AutoSmeltMode.values()[Math.clamp(data.get(10), 0, 3)];
    }

    /**
     * Rebuilds a 24-bit colour from a low 16-bit part and an 8-bit high part; for example, parts
     * 0x8800 and 0xFF give 0xFF8800.
     */
    public int colour() {
        return (data.get(11) & 0xFFFF) | ((data.get(12) & 0xFF) << 16);
    }

    public int energyPerItem() {
        return data.get(13) & 0xFFFF;
    }

    public int cycleTicks() {
        return data.get(14) & 0xFFFF;
    }

    public boolean coreInstalled() {
        return data.get(15) != 0;
    }

    public int upkeep() {
        return data.get(16) & 0xFFFF;
    }

    /**
     * Reassembles a long from four 16-bit parts, lowest first; for example, parts 0x2345, 0x0001,
     * 0 and 0 give 0x12345. Masking each part keeps only its 16 bits, so a part that arrives
     * negative contributes 0xFFFF instead of setting the upper bits.
     */
    private long longData(int offset) {
        long value = 0L;
        for (int part = 0; part < 4; part++) {
            value |= ((long) data.get(offset + part) & 0xFFFFL) << (part * 16);
        }
        return value;
    }

    @Override
    public boolean stillValid(Player player) {
        return chest.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Pairs with the startOpen call in the constructor.
        chest.stopOpen(player);
    }

    @Override
    public void slotsChanged(Container container) {
        // Only the server computes crafting output, and only for changes to this menu's grid; the
        // client receives the result slot through normal slot sync.
        if (container == grid && player instanceof ServerPlayer serverPlayer && serverPlayer.level() instanceof ServerLevel level) {
            var input = grid.asCraftInput();
            ItemStack output = ItemStack.EMPTY;
            var recipe = level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
            // setRecipeUsed can refuse the recipe for this player, and in that case the result
            // stays empty.
            if (recipe.isPresent() && result.setRecipeUsed(serverPlayer, recipe.get())) {
                var assembled = recipe.get().value().assemble(input);
                // Output whose item is disabled by the level's feature flags is also left empty.
                // Writing EMPTY when nothing matches clears any previous result.
                if (assembled.isItemEnabled(level.enabledFeatures())) {
                    output = assembled;
                }
            }
            result.setItem(0, output);
        }
        super.slotsChanged(container);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Rejects requests on the client-side menu, from players that are not server players, and
        // from players who can no longer use, build at or interact with the chest.
        if (machine == null || !(player instanceof ServerPlayer) || !stillValid(player)
                || !player.mayBuild() || !machine.getLevel().mayInteract(player, machine.getBlockPos())) {
            return false;
        }
        // Buttons from 0 up to the number of modes select the mode with that ordinal.
        if (button >= 0 && button < DraconiumChestBlockEntity.AutoSmeltMode.values().length) {
            machine.setMode(DraconiumChestBlockEntity.AutoSmeltMode.values()[button]);
            return true;
        }
        // A button whose high bits equal COLOUR_FLAG sets the colour to its low 24 bits; for
        // example, 0x01FF8800 sets 0xFF8800.
        if ((button & ~0xFFFFFF) == COLOUR_FLAG) {
            machine.setColour(button & 0xFFFFFF);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices and empty slots move nothing.
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack original = slot.getItem();
        ItemStack copy = original.copy();
        // Crafted output goes to the player inventory first, filling from the end of that range
        // backwards, and otherwise into storage. onQuickCraft then applies the crafting effects
        // for the count that moved.
        if (index == RESULT) {
            original.getItem().onCraftedBy(original, player);
            if (!moveItemStackTo(original, PLAYER, END, true) && !moveItemStackTo(original, 0, 260, false)) {
                return ItemStack.EMPTY;
            }
            slot.onQuickCraft(original, copy);
        } else if (index < 260) {
            if (!moveItemStackTo(original, PLAYER, END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index == 265 || index == 266) {
            if (!moveItemStackTo(original, PLAYER, END, false) && !moveItemStackTo(original, 0, 260, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < PLAYER) {
            if (!moveItemStackTo(original, 0, 260, false) && !moveItemStackTo(original, PLAYER, END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!DraconiumChestBlockEntity.storable(original) || !moveItemStackTo(original, 0, 260, false)) {
            return ItemStack.EMPTY;
        }
        if (original.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Nothing moved, so EMPTY is returned and the caller does not treat this as a successful
        // move.
        if (original.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, original);
        // The part of the crafted stack left over after the move is dropped at the player.
        if (index == RESULT) {
            player.drop(original, false);
        }
        return copy;
    }

    /**
     * Server entry point: the block entity serves as both the container and the machine, and a
     * fresh data view is built for this menu.
     */
    public static void open(ServerPlayer player, DraconiumChestBlockEntity chest) {
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("block.draconicnext.draconium_chest");
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player menuPlayer) {
                return new DraconiumChestMenu(containerId, inventory, chest, chest, chestData(chest));
            }
        });
    }

    /**
     * Read-only data view that computes each value from the block entity on every get, so synced
     * values follow the entity's current state. set does nothing because values only flow from
     * server to client.
     */
    private static ContainerData chestData(DraconiumChestBlockEntity chest) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                // Indices 0–3 take successive 16-bit parts of energy and 4–7 take those of
                // capacity, with index % 4 choosing the part; for example, index 5 gives bits
                // 16–31 of the capacity.
                if (index < 8) {
                    long value = index < 4 ? chest.energy().amount() : chest.energy().limits().capacity();
                    return (int) (value >>> ((index % 4) * 16)) & 0xFFFF;
                }
                return switch (index) {
                    // Progress is scaled by 1000 and rounded. Energy per item and upkeep are
                    // capped at 65535 so they fit the 16 bits the client masks to.
                    case 8 -> (int) Math.round(chest.smeltProgress() * 1000.0);
                    case 9 -> chest.heat();
                    case 10 -> chest.mode().ordinal();
                    case 11 -> chest.colour() & 0xFFFF;
                    case 12 -> (chest.colour() >>> 16) & 0xFF;
                    case 13 -> (int) Math.min(65535L, chest.profile().energyPerItem());
                    case 14 -> chest.profile().cycleTicks() & 0xFFFF;
                    // Reports whether slot 266 holds anything; the menu exposes this as
                    // coreInstalled.
                    case 15 -> chest.getItem(266).isEmpty() ? 0 : 1;
                    case 16 -> (int) Math.min(65535L, chest.profile().upkeepPerTick());
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    /**
     * Chest slot that defers placement checks to the container and caps stack size at a per-slot
     * limit (99 or 1 here); the cap applies to both the slot maximum and the per-item maximum.
     */
    private static final class ValidSlot extends Slot {
        private final int limit;

        ValidSlot(Container container, int slot, int x, int y, int limit) {
            super(container, slot, x, y);
            this.limit = limit;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return container.canPlaceItem(getContainerSlot(), stack);
        }

        @Override
        public int getMaxStackSize() {
            return Math.min(limit, super.getMaxStackSize());
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return Math.min(limit, super.getMaxStackSize(stack));
        }
    }

    /**
     * Crafting container backed directly by the block entity's crafting list. Edits from any
     * viewer land in the chest and trigger a result recomputation in each open menu for that
     * chest.
     */
    private static final class ChestGrid implements CraftingContainer {
        private final NonNullList<ItemStack> items;
        private final AbstractContainerMenu menu;
        private final DraconiumChestBlockEntity owner;

        ChestGrid(NonNullList<ItemStack> items, AbstractContainerMenu menu, DraconiumChestBlockEntity owner) {
            this.items = items;
            this.menu = menu;
            this.owner = owner;
        }

        @Override
        public int getWidth() {
            return 3;
        }

        @Override
        public int getHeight() {
            return 3;
        }

        @Override
        public List<ItemStack> getItems() {
            // Returns an immutable copy, so callers cannot change the grid through it.
            return List.copyOf(items);
        }

        @Override
        public int getContainerSize() {
            return items.size();
        }

        @Override
        public boolean isEmpty() {
            return items.stream().allMatch(ItemStack::isEmpty);
        }

        @Override
        public ItemStack getItem(int slot) {
            // Out-of-range indices read as empty instead of throwing.
            return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // Takes the stack without marking the owner changed or refreshing any result.
            return ContainerHelper.takeItem(items, slot);
        }

        @Override
        public ItemStack removeItem(int slot, int count) {
            // Only a removal that actually took items marks the chest changed and refreshes
            // results.
            ItemStack removed = ContainerHelper.removeItem(items, slot, count);
            if (!removed.isEmpty()) {
                owner.setChanged();
                notifyMenus();
            }
            return removed;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            items.set(slot, stack);
            owner.setChanged();
            notifyMenus();
        }

        /**
         * Recomputes this menu's result, then the result of every other player's open chest menu
         * on the same block entity, since they all share this list.
         */
        private void notifyMenus() {
            menu.slotsChanged(this);
            for (Player other : owner.getLevel().players()) {
                if (other.containerMenu instanceof DraconiumChestMenu chestMenu && chestMenu != menu && chestMenu.machine == owner) {
                    chestMenu.slotsChanged(chestMenu.grid);
                }
            }
        }

        @Override
        public void setChanged() {
            owner.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return owner.stillValid(player);
        }

        @Override
        public void clearContent() {
            // Empties the list without refreshing any menu's result.
            items.clear();
            owner.setChanged();
        }

        @Override
        public void fillStackedContents(StackedItemContents contents) {
            for (ItemStack stack : items) {
                contents.accountSimpleStack(stack);
            }
        }
    }
}
