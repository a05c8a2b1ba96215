// Stand-in for Minecraft's LevelReader (not served here): only what Draconic Next calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

/** Read access to a level: blocks, which chunks are there, heights and biomes. */
public interface LevelReader extends BlockGetter {
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    boolean hasChunk(int chunkX, int chunkZ);

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }

    default boolean hasChunksAt(int fromX, int fromY, int fromZ, int toX, int toY, int toZ) {
        if (toY < getMinY() || fromY > getMaxY()) return false;
        for (int cx = fromX >> 4; cx <= toX >> 4; cx++)
            for (int cz = fromZ >> 4; cz <= toZ >> 4; cz++)
                if (!hasChunk(cx, cz)) return false;
        return true;
    }

    /** The y just above the highest block of the column that counts for the heightmap type (getMinY() if none). */
    default int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque().test(getBlockState(pos.set(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** No light engine: every place is fully lit. */
    default int getMaxLocalRawBrightness(BlockPos pos) { return 15; }

    default int getBrightness(LightLayer layer, BlockPos pos) { return 15; }

    /** The biome of a 4x4x4 cell, by quart coordinates (block coordinate >> 2). */
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);

    default Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return getNoiseBiome(quartX, quartY, quartZ);
    }

    default Holder<Biome> getBiome(BlockPos pos) { return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
}
