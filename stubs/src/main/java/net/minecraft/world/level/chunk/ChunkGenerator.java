// Stand-in for Minecraft's ChunkGenerator (not served here): only what Draconic Next calls.
package net.minecraft.world.level.chunk;

/** A world's chunk generator; there is no world generation here. */
public abstract class ChunkGenerator {
}
