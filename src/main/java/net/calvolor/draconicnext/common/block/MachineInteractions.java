/*
 * Shared right-click handling for machines. Both entry points refuse players who cannot interact
 * or build there. Sneak-use moves items between the carried stack and slot 0, and a plain use
 * opens the machine's menu on the server.
 */
package net.calvolor.draconicnext.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.calvolor.draconicnext.common.menu.MachineMenu;

final class MachineInteractions {
    private MachineInteractions() {
    }

    static InteractionResult interact(Level level, BlockPos position, Player player,
            ItemStack carried, MachineMenu.Kind kind) {
        if (!level.mayInteract(player, position) || !player.mayBuild())
            return InteractionResult.FAIL;
        if (player.isShiftKeyDown())
            return transfer(level, position, player, carried, 0);
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(position) instanceof MachineInventory machine)
            MachineMenu.open(serverPlayer, machine, kind);
        return InteractionResult.SUCCESS;
    }

    static InteractionResult transfer(Level level, BlockPos position, Player player,
            ItemStack carried, int slot) {
        if (!level.mayInteract(player, position) || !player.mayBuild())
            return InteractionResult.FAIL;
        // The client reports success without changing anything; the server moves the items.
        if (level.isClientSide() || !(level.getBlockEntity(position) instanceof MachineInventory machine))
            return InteractionResult.SUCCESS;
        if (carried.isEmpty()) {
            // An empty hand takes the whole slot into the inventory, and whatever does not fit is
            // dropped.
            ItemStack removed = machine.removeItem(slot, machine.getItem(slot).getCount());
            if (!player.getInventory().add(removed))
                player.drop(removed, false);
        } else if (machine.canPlaceItem(slot, carried)) {
            // Moves one item at a time. It merges only with an identical item that has the same
            // components, and only while the slot is below the limit for the carried stack.
            if (machine.getItem(slot).isEmpty())
                machine.setItem(slot, carried.split(1));
            else if (ItemStack.isSameItemSameComponents(carried, machine.getItem(slot))
                    && machine.getItem(slot).getCount() < machine.getMaxStackSize(carried)) {
                machine.getItem(slot).grow(1);
                carried.shrink(1);
                machine.inventoryChanged();
            }
        }
        return InteractionResult.SUCCESS;
    }
}
