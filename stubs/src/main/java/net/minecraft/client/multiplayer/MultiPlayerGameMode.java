// Stand-in for Minecraft's MultiPlayerGameMode (not served here): only what Draconic Next calls.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** The local player's interaction with blocks: the block being broken and with what. */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private BlockPos destroyBlockPos = new BlockPos(-1, -1, -1);
    private ItemStack destroyingItem = ItemStack.EMPTY;
    private boolean isDestroying;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private boolean sameDestroyTarget(BlockPos pos) {
        ItemStack held = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
        return pos.equals(destroyBlockPos) && ItemStack.isSameItemSameComponents(held, destroyingItem);
    }

    /** Starts (or keeps) breaking a block; returns whether the target was kept. */
    public boolean continueDestroyBlock(BlockPos pos) {
        if (isDestroying && sameDestroyTarget(pos)) {
            return true;
        }
        destroyBlockPos = pos;
        destroyingItem = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem().copy();
        isDestroying = true;
        return false;
    }

    public void stopDestroyBlock() {
        isDestroying = false;
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    /** A menu button click, handed on the server thread to the server player's open menu with that id. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = ClientPlayNetworking.connectedPlayer();
        if (player == null || player.getServer() == null) return;
        player.getServer().execute(() -> {
            AbstractContainerMenu menu = player.containerMenu;
            if (menu.containerId == containerId && menu.stillValid(player) && menu.clickMenuButton(player, buttonId)) {
                menu.broadcastChanges();
            }
        });
    }
}
