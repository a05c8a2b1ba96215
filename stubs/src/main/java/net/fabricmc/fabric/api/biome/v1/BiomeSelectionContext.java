// Stand-in for Fabric's BiomeSelectionContext (not served here): what a biome selector may ask about a biome.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public interface BiomeSelectionContext {
    ResourceKey<Biome> getBiomeKey();

    /** True if the biome can generate in the dimension (stand-in: dimensions named by their level keys). */
    boolean canGenerateIn(ResourceKey<Level> dimension);
}
