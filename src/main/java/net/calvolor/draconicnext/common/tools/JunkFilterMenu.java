/*
 * Lays out the same slots on server and client: 9 hotbar slots, 27 main-inventory slots, then rows
 * times 9 filter slots, so every index below PLAYER_SLOTS belongs to the player. On the server,
 * open wraps the tool in a FilterContainer, which loads the junk filter component and writes it
 * back on every change. The client gets a plain one-item-per-slot container and no tool. clicked
 * and quickMoveStack stop the tool stack itself from moving and keep one item per kind. stillValid
 * closes the menu once that exact stack leaves the inventory.
 */
package net.calvolor.draconicnext.common.tools;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * The menu editing a tool's junk filter: one to three rows of single-item slots, stored on the
 * tool stack itself. Each kind of item appears in the filter at most once.
 */
public final class JunkFilterMenu extends AbstractContainerMenu {

    /**
     * These are the 9 hotbar slots plus the 27 main-inventory slots, which come first in the menu.
     */
    public static final int PLAYER_SLOTS = 36;

    private final ItemStack tool;
    private final Container filter;
    private final int rows;

    /** Client side: a plain container, no tool stack. */
    public JunkFilterMenu(int id, Inventory inventory, int rows) {
        // A stack limit of 1 matches the server's FilterContainer, so both sides show single
        // items.
        this(id, inventory, rows, new SimpleContainer(rows * 9) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }
        }, ItemStack.EMPTY);
    }

    private JunkFilterMenu(int id, Inventory inventory, int rows, Container filter, ItemStack tool) {
        // The menu type is picked by row count at index rows - 1, so rows must be 1 to 3.
        super(ToolsContent.get().junkFilterMenus.get(rows - 1).get(), id);
        this.tool = tool;
        this.filter = filter;
        this.rows = rows;
        // top is the y of the first main-inventory row, placed below the filter rows. With 2 rows
        // it is 65, and the hotbar sits 58 pixels lower, at 123.
        int top = 29 + rows * 18;

        for (int column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 8 + 18 * column, top + 54 + 4));
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + 18 * column, top + row * 18));
        for (int slot = 0; slot < rows * 9; slot++)
            addSlot(new Slot(filter, slot, 8 + slot % 9 * 18, 21 + slot / 9 * 18));
    }

    public static void open(ServerPlayer player, ItemStack tool, ToolItem item) {
        // For example, 27 filter slots give 3 rows, 5 slots give 0 clamped up to 1, and 45 give 3.
        int rows = Math.clamp(item.junkFilterSlots() / 9, 1, 3);
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, owner) -> new JunkFilterMenu(id, inventory, rows, new FilterContainer(rows * 9, tool), tool),
                Component.translatable("gui.de.junkFilter.name")));
    }

    public int rows() {
        return rows;
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu with no tool, such as the client-side one, is never valid.
        if (tool.isEmpty())
            return false;
        // The very stack must still be in the inventory, not just an equal one.
        Inventory inventory = player.getInventory();
        // The loop compares by identity across every slot of the inventory, armour and off hand
        // included.
        for (int i = 0; i < inventory.getContainerSize(); i++)
            if (inventory.getItem(i) == tool)
                return true;
        return false;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        // Clicks on the slot that holds the tool stack itself are ignored.
        if (!tool.isEmpty() && slot >= 0 && slot < slots.size() && slots.get(slot).getItem() == tool)
            return;
        // Moving this very stack around would carry it into its own filter.
        if (!tool.isEmpty() && input == ContainerInput.SWAP && player.getInventory().getItem(button) == tool)
            return;
        // The normal click runs first; duplicates are then cleared from whatever it produced.
        super.clicked(slot, button, input, player);
        // Each kind appears once: a later duplicate goes back to the player's inventory.
        for (int index = 0; index < filter.getContainerSize(); index++) {
            ItemStack ghost = filter.getItem(index);
            if (ghost.isEmpty())
                continue;
            for (int earlier = 0; earlier < index; earlier++)
                if (ItemStack.isSameItemSameComponents(ghost, filter.getItem(earlier))) {
                    // The earlier copy stays and the later one is removed and handed back to the
                    // player.
                    player.getInventory().placeItemBackInInventory(filter.removeItemNoUpdate(index));
                    break;
                }
        }
        // On the server this triggers the FilterContainer write-back to the tool.
        filter.setChanged();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot clicked = slots.get(index);
        // Shift-clicking an empty slot, or the tool itself, moves nothing.
        if (!clicked.hasItem() || clicked.getItem() == tool)
            return ItemStack.EMPTY;
        ItemStack stack = clicked.getItem();
        ItemStack moved = stack.copy();
        // A filter slot empties back into the player's inventory slots.
        if (index >= PLAYER_SLOTS) {
            if (!moveItemStackTo(stack, 0, PLAYER_SLOTS, false))
                return ItemStack.EMPTY;
        } else {
            // Shift out of the inventory puts one item into the first free filter slot, once per kind.
            Slot free = null;
            for (int i = PLAYER_SLOTS; i < slots.size(); i++) {
                ItemStack ghost = slots.get(i).getItem();
                // If this kind is already in the filter, nothing moves at all.
                if (ItemStack.isSameItemSameComponents(ghost, stack))
                    return ItemStack.EMPTY;
                if (ghost.isEmpty() && free == null)
                    free = slots.get(i);
            }
            if (free == null)
                return ItemStack.EMPTY;
            // Only one item is split off; the rest of the stack stays in the player's slot.
            free.setByPlayer(stack.split(1));
        }
        // An emptied slot is cleared; otherwise it is only marked as changed.
        if (stack.isEmpty())
            clicked.setByPlayer(ItemStack.EMPTY);
        else
            clicked.setChanged();
        clicked.onTake(player, stack);
        return moved;
    }

    /** Filter contents read from and written back to the tool stack's junk filter component. */
    private static final class FilterContainer extends SimpleContainer {

        private final ItemStack tool;

        /**
         * The filter starts from the tool's junk filter component, or an empty one if the tool has
         * none.
         */
        FilterContainer(int size, ItemStack tool) {
            super(size);
            this.tool = tool;
            tool.getOrDefault(ToolsContent.get().junkFilter.get(), ItemContainerContents.EMPTY).copyInto(getItems());
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Each change rewrites the whole component from the current slots.
            tool.set(ToolsContent.get().junkFilter.get(), ItemContainerContents.fromItems(getItems()));
        }
    }
}
