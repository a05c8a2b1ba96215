package net.calvolor.draconicnext.common.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Base of the machine block entities: a fixed number of item slots exposed as a {@link Container},
 * saved with the block, synced to clients (renderers and screens read them there) and dropped when
 * the block is removed. Every change made through the container calls {@link #inventoryChanged()}.
 */
public abstract class MachineInventory extends BlockEntity implements Container {
    protected final NonNullList<ItemStack> inventory;

    protected MachineInventory(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        this.inventory = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    /** Saves the change and sends the new contents to the clients tracking the block. */
    public void inventoryChanged() {
        setChanged();
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /** Uses up {@code count} items of a slot; their crafting remainders (a lava bucket's bucket) go to {@code remainders}. */
    public void consume(int slot, int count, List<ItemStack> remainders) {
        ItemStack stack = getItem(slot);
        int used = Math.min(count, stack.getCount());
        if (used <= 0)
            return;
        ItemStack remainder = stack.getItem().getCraftingRemainder();
        stack.shrink(used);
        if (stack.isEmpty())
            inventory.set(slot, ItemStack.EMPTY);
        if (!remainder.isEmpty())
            for (int i = 0; i < used; i++)
                remainders.add(remainder.copy());
        inventoryChanged();
    }

    @Override
    public int getContainerSize() {
        return inventory.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : inventory)
            if (!stack.isEmpty())
                return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < inventory.size() ? inventory.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack removed = ContainerHelper.removeItem(inventory, slot, count);
        if (!removed.isEmpty())
            inventoryChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(inventory, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= inventory.size())
            return;
        inventory.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        inventoryChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        inventory.clear();
        setChanged();
    }

    /** Drops the contents when the block goes; the emptied slots leave nothing for a second drop. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            for (int slot = 0; slot < inventory.size(); slot++) {
                ItemStack stack = inventory.get(slot);
                if (!stack.isEmpty())
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
                inventory.set(slot, ItemStack.EMPTY);
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, inventory);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Slots missing from the save (and from a client update) are empty.
        inventory.clear();
        ContainerHelper.loadAllItems(input, inventory);
    }

    /** Full saved state, sent to clients. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
