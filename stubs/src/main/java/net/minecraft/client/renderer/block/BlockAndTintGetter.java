// Stand-in for Minecraft's BlockAndTintGetter (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

/** A block view that tints can read (block entities and states by position). */
public interface BlockAndTintGetter extends BlockGetter {
}
