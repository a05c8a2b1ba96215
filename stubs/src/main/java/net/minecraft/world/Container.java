// Stand-in for Minecraft's Container (not served here): only what Draconic Next calls.
package net.minecraft.world;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Numbered slots of item stacks. */
public interface Container {
    int DEFAULT_MAX_STACK_SIZE = 99;
    float DEFAULT_DISTANCE_BUFFER = 4.0F;

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int count);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return DEFAULT_MAX_STACK_SIZE;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    void setChanged();

    boolean stillValid(Player player);

    default void startOpen(ContainerUser user) {
    }

    default void stopOpen(ContainerUser user) {
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    default boolean canTakeItem(Container target, int slot, ItemStack stack) {
        return true;
    }

    void clearContent();

    /** Still valid while the block entity is in its level and the player is within reach of it. */
    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player) {
        return stillValidBlockEntity(blockEntity, player, DEFAULT_DISTANCE_BUFFER);
    }

    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player, float buffer) {
        var level = blockEntity.getLevel();
        var pos = blockEntity.getBlockPos();
        if (blockEntity.isRemoved() || level == null || level.getBlockEntity(pos) != blockEntity) return false;
        // Measured here from the player's feet to the block centre; Minecraft measures from the
        // eyes to the nearest point of the block, so the reach differs slightly.
        double reach = player.blockInteractionRange() + buffer;
        return player.distanceToSqr(Vec3.atCenterOf(pos)) <= reach * reach;
    }
}
