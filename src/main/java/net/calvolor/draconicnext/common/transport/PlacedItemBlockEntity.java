/*
 * Holds up to four item stacks on one face of a block, with a rotation step per slot kept in a
 * parallel array. Insert merges into matching stacks before opening a new slot. Take removes a
 * slot, shifts rotations down to match, and turns the block into air once nothing is left. Every
 * change goes through changed(), which marks the entity dirty and pushes a block update; the
 * client then receives the full saved data through getUpdateTag and getUpdatePacket. center and
 * itemAt map slots to positions on the supporting face for drawing and for click picking.
 */
package net.calvolor.draconicnext.common.transport;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Item contents of a placed-item block. State is synchronised through the block-entity
 * update packet; rotation is stored per stack.
 */
public final class PlacedItemBlockEntity extends BlockEntity {
    /**
     * Caps the number of distinct stacks; it also sizes the rotation array and limits how many
     * stacks are loaded from saved data.
     */
    public static final int SLOTS = 4;
    /**
     * Number of rotation steps per slot; rotate wraps modulo this and loading normalises stored
     * values into 0..TURNS-1.
     */
    public static final int TURNS = 8;
    /** Distance an item is held off the centre of its face when several items share it. */
    private static final double OFFSET = 0.2D;

    /**
     * List order defines the slot index used by rotation, center and itemAt; insert and
     * loadAdditional keep the size at or below SLOTS.
     */
    private final List<ItemStack> stacks = new ArrayList<>();
    /**
     * Indexed by slot like stacks; take shifts it so each rotation stays with its stack when later
     * stacks move down.
     */
    private final int[] rotation = new int[SLOTS];

    public PlacedItemBlockEntity(BlockPos pos, BlockState state) {
        super(TransportContent.get().placedItemEntity.get(), pos, state);
    }

    /**
     * Returns the live list, so changes made through it do not call changed() and are not sent to
     * clients.
     */
    public List<ItemStack> stacks() {
        return stacks;
    }

    public int rotation(int slot) {
        return rotation[slot];
    }

    /**
     * The FACING property of the block state names the face the items rest against.
     */
    public Direction support() {
        return getBlockState().getValue(PlacedItemBlock.FACING);
    }

    /**
     * Mutates the caller's stack in place and returns true if any of it was taken. Example: a
     * stored 60 of an item with max 64, inserting 10 tops it up to 64 and leaves 6, which go into
     * a new slot if fewer than four are used.
     */
    public boolean insert(ItemStack stack) {
        int original = stack.getCount();
        for (ItemStack existing : stacks) {
            if (ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
                if (stack.isEmpty()) break;
            }
        }
        if (!stack.isEmpty() && stacks.size() < SLOTS) {
            // split moves the whole remaining count out, so the argument ends up empty and the
            // stored stack is a separate object.
            ItemStack inserted = stack.split(stack.getCount());
            stacks.add(inserted);
        }
        // Syncs only when something was actually taken, so a rejected insert sends no update.
        if (stack.getCount() != original) changed();
        return stack.getCount() != original;
    }

    public ItemStack take(int slot) {
        // An out-of-range slot returns EMPTY and changes nothing.
        if (slot < 0 || slot >= stacks.size()) return ItemStack.EMPTY;
        ItemStack removed = stacks.remove(slot);
        // Example: rotations [1,2,3,0] after taking slot 1 become [1,3,0,0].
        for (int i = slot; i < SLOTS - 1; i++) rotation[i] = rotation[i + 1];
        rotation[SLOTS - 1] = 0;
        // Removing the last stack replaces the block with air instead of syncing an empty entity;
        // the removed stack goes back to the caller.
        if (stacks.isEmpty() && level != null) level.setBlock(worldPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        else changed();
        return removed;
    }

    /**
     * Empties the list without calling changed() or clearing rotations; the removal hook uses it
     * to collect drops.
     */
    public List<ItemStack> takeAll() {
        List<ItemStack> copy = new ArrayList<>(stacks);
        stacks.clear();
        return copy;
    }

    public void rotate(int slot) {
        if (slot < 0 || slot >= stacks.size()) return;
        // Steps one turn and wraps, so 7 becomes 0.
        rotation[slot] = (rotation[slot] + 1) % TURNS;
        changed();
    }

    /**
     * setChanged marks the entity for saving; sendBlockUpdated with the unchanged state makes the
     * server send the update packet to clients.
     */
    private void changed() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public boolean hasBlockItem() {
        return stacks.stream().anyMatch(stack -> stack.getItem() instanceof BlockItem);
    }

    /** Local centre of an item slot within the block. */
    public Vec3 center(int slot) {
        int count = stacks.size();
        double first = 0.0D;
        double second = 0.0D;
        if (count == 2) {
            first = slot == 0 ? -OFFSET : OFFSET;
        } else if (count == 3) {
            if (slot < 2) {
                first = slot == 0 ? -OFFSET : OFFSET;
                second = OFFSET;
            } else {
                second = -OFFSET;
            }
        } else if (count >= 4) {
            first = slot % 2 == 0 ? -OFFSET : OFFSET;
            second = slot < 2 ? OFFSET : -OFFSET;
        }

        Direction support = support();
        // 0.46 pushes the centre toward the supporting face, 0.04 from it. Example: support DOWN
        // (step y -1) gives base (0.5, 0.04, 0.5).
        double depth = 0.46D;
        Vec3 base = new Vec3(
                0.5D + support.getStepX() * depth,
                0.5D + support.getStepY() * depth,
                0.5D + support.getStepZ() * depth);
        // Puts first and second on the face's in-plane axes: x,z for a Y face, x,y for a Z face,
        // z,y for an X face.
        return switch (support.getAxis()) {
            case Y -> base.add(first, 0.0D, second);
            case Z -> base.add(first, second, 0.0D);
            case X -> base.add(0.0D, second, first);
        };
    }

    /** Returns the item slot below a local click position, or -1. */
    public int itemAt(Vec3 local) {
        // A square hit area of this half-width; 0.17 keeps neighbouring squares apart, since grid
        // centres are 0.4 apart, leaving a 0.06 gap.
        double radius = stacks.size() == 1 ? 0.32D : 0.17D;
        Direction.Axis normal = support().getAxis();
        for (int slot = 0; slot < stacks.size(); slot++) {
            Vec3 delta = local.subtract(center(slot));
            // Uses the same in-plane axes as center and ignores the distance along the face
            // normal; the first slot that matches wins.
            double du = normal == Direction.Axis.X ? delta.z : delta.x;
            double dv = normal == Direction.Axis.Y ? delta.z : delta.y;
            if (Math.abs(du) <= radius && Math.abs(dv) <= radius) return slot;
        }
        return -1;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null) {
            // takeAll empties the list before the drops spawn at the block centre.
            for (ItemStack stack : takeAll()) {
                Containers.dropItemStack(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack);
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Saves a snapshot copy of the list.
        output.store("items", ItemStack.CODEC.listOf(), List.copyOf(stacks));
        output.store("rotation", Codec.INT.listOf(), java.util.Arrays.stream(rotation).boxed().toList());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        stacks.clear();
        input.read("items", ItemStack.CODEC.listOf())
                .ifPresent(parsed -> parsed.stream().limit(SLOTS).map(ItemStack::copy).forEach(stacks::add));
        // Cleared first so a missing rotation entry loads as 0.
        java.util.Arrays.fill(rotation, 0);
        input.read("rotation", Codec.INT.listOf()).ifPresent(parsed -> {
            // floorMod keeps values in range even when negative: -1 becomes 7, 9 becomes 1.
            for (int i = 0; i < Math.min(SLOTS, parsed.size()); i++) rotation[i] = Math.floorMod(parsed.get(i), TURNS);
        });
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved data, so the client gets both the items and the rotations.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
