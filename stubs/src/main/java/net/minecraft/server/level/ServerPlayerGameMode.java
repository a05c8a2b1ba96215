// Stand-in for Minecraft's ServerPlayerGameMode (not served here): a player breaking blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Breaks the block as the player would (drops unless creative); false if there is nothing to break. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        if (level.getBlockState(pos).isAir()) return false;
        return level.destroyBlock(pos, !player.isCreative(), player);
    }
}
