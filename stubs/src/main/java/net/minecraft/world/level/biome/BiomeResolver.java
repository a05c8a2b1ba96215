// Stand-in for Minecraft's BiomeResolver (not served here): only what Draconic Next calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Gives the biome for a cell (quart coordinates). */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
