// Stand-in for Minecraft's BlockItem (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** An item that stands for a block; Item.BY_BLOCK maps the block back to it. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }
}
