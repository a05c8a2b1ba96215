// Stand-in for Minecraft's ChunkSource (not served here): only what Draconic Next calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** Hands out a level's chunks; every chunk is there. */
public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.getChunk(chunkX, chunkZ); }

    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) { return level.getChunk(chunkX, chunkZ); }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
}
