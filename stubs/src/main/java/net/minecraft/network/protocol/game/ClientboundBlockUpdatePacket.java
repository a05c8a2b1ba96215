// Stand-in for Minecraft's ClientboundBlockUpdatePacket (not served here): the block now at a position, for the
// clients that see it (sent by ServerLevel.sendBlockUpdated).
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;

public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) implements Packet<Object> {
}
