// Stand-in for Minecraft's BlockColors (not served here): only what Draconic Next calls.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Tint sources by block (one list of tint layers per block). */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public synchronized void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block block : blocks) {
            sources.put(block, List.copyOf(tints));
        }
    }

    public synchronized List<BlockTintSource> getTintSources(BlockState state) {
        return sources.getOrDefault(state.getBlock(), List.of());
    }

    /** The colour of a tint layer, or -1 (white) when the block has none. */
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        List<BlockTintSource> tints = getTintSources(state);
        if (tintIndex < 0 || tintIndex >= tints.size()) {
            return -1;
        }
        return level == null ? tints.get(tintIndex).color(state) : tints.get(tintIndex).colorInWorld(state, level, pos);
    }
}
