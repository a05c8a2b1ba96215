// Stand-in for Minecraft's LevelChunk (not served here): only what Draconic Next calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of a level: blocks and block entities are read from the level, biomes kept in its sections. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, level.defaultBiome());
        this.level = level;
    }

    public Level getLevel() { return level; }

    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }

    /** The block entities inside this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> found = new HashMap<>();
        for (BlockEntity entity : level.blockEntities()) {
            BlockPos pos = entity.getBlockPos();
            if (!entity.isRemoved() && pos.getX() >> 4 == chunkPos.x() && pos.getZ() >> 4 == chunkPos.z()) found.put(pos, entity);
        }
        return found;
    }
}
