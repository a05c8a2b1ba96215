// Stand-in for Minecraft's ChunkMap (not served here): what the server sends about chunks; there are no clients here.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkAccess;

import java.util.List;

public class ChunkMap {
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
    }
}
