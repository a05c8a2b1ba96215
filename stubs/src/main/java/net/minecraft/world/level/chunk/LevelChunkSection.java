// Stand-in for Minecraft's LevelChunkSection (not served here): only what Draconic Next calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;

/** A 16x16x16 part of a chunk; here it keeps only its 4x4x4 biome cells (blocks live in the level). */
public class LevelChunkSection {
    private final PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(Holder<Biome> biome) { this.biomes = new PalettedContainer<>(4, biome); }

    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }

    /** Sets every cell from the resolver, asked with absolute quart coordinates (quartX + x, ...). */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++)
                    biomes.set(x, y, z, resolver.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler));
    }
}
