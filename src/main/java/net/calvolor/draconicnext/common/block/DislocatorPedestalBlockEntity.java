/*
 * Holds a single dislocator and slowly repairs it. On every tick, rested counts up, and when it
 * reaches the transport rules' recharge interval one point of damage is removed and the count
 * restarts. Any inventory change resets the count and, on a server, reports the stored stack and
 * its position to BoundDislocatorItem. rested is saved, so partial progress survives a reload.
 */
package net.calvolor.draconicnext.common.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.DislocatorItem;
import net.calvolor.draconicnext.common.transport.BoundDislocatorItem;

public final class DislocatorPedestalBlockEntity extends MachineInventory {
    private int rested;

    public DislocatorPedestalBlockEntity(BlockPos pos, BlockState state) {
        super(DraconicNext.content().pedestalEntity.get(), pos, state, 1);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Insertion accepts DislocatorItem and its subclasses, but tick repairs only the exact
        // class.
        return stack.getItem() instanceof DislocatorItem;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public void inventoryChanged() {
        super.inventoryChanged();
        rested = 0;
        if (level instanceof ServerLevel server) {
            BoundDislocatorItem.storedAt(server, worldPosition, getItem(0));
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DislocatorPedestalBlockEntity pedestal) {
        ItemStack stack = pedestal.getItem(0);
        // The class comparison is exact, so subclass items are never repaired. Undamaged stacks
        // also restart the counter.
        if (stack.getItem().getClass() != DislocatorItem.class || stack.getDamageValue() <= 0) {
            pedestal.rested = 0;
            return;
        }
        // For example, with an interval of 20, the damage drops by one on every 20th tick while
        // the stack stays in place.
        if (++pedestal.rested < DraconicNext.core().transportRules().pedestalRechargeInterval()) return;
        pedestal.rested = 0;
        stack.setDamageValue(stack.getDamageValue() - 1);
        pedestal.setChanged();
        // Flag 2 sends the changed damage to clients without a neighbour update.
        level.sendBlockUpdated(pos, state, state, 2);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("rested", rested);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A negative saved count is raised to zero.
        rested = Math.max(0, input.getIntOr("rested", 0));
    }
}
