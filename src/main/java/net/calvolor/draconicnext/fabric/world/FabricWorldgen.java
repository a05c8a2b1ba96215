/*
 * Adds the chaos island placed feature to every biome Fabric selects as being in the End, during
 * the top-layer modification generation step.
 */
package net.calvolor.draconicnext.fabric.world;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.calvolor.draconicnext.common.world.WorldContent;

public final class FabricWorldgen {
    private FabricWorldgen() {}
    public static void register() {
        BiomeModifications.addFeature(BiomeSelectors.foundInTheEnd(), GenerationStep.Decoration.TOP_LAYER_MODIFICATION, WorldContent.CHAOS_ISLAND_PLACED);
    }
}
