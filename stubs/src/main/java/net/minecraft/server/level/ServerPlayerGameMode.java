// Stand-in for Minecraft's ServerPlayerGameMode (not served here): a player breaking blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Breaks the block as the player would (drops unless creative, and for a block that requires the correct tool only
     * when the held item is one: isCorrectToolForDrops); false if there is nothing to break or the held item refuses it
     * (canDestroyBlock). Outside creative the held item is then told of the break (mineBlock).
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        ItemStack tool = player.getMainHandItem();
        if (!tool.getItem().canDestroyBlock(tool, state, level, pos, player)) return false;
        state = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean harvest = !state.requiresCorrectToolForDrops() || tool.getItem().isCorrectToolForDrops(tool, state);
        if (!player.isCreative() && harvest) Block.dropResources(state, level, pos, level.getBlockEntity(pos), player, tool);
        boolean removed = level.destroyBlock(pos, false, player);
        if (removed && !player.isCreative()) tool.getItem().mineBlock(tool, level, state, pos, player);
        return removed;
    }
}
