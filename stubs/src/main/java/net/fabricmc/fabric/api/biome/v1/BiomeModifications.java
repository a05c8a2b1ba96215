// Stand-in for Fabric's BiomeModifications (not served here): records the placed features added to selected biomes
// (no world generation is run here; the host may read them back).
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public final class BiomeModifications {
    private static final List<FeatureAddition> FEATURES = new CopyOnWriteArrayList<>();

    private BiomeModifications() {
    }

    public static void addFeature(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
            ResourceKey<PlacedFeature> placedFeature) {
        FEATURES.add(new FeatureAddition(selector, step, placedFeature));
    }

    /** The features added so far, in order. */
    public static List<FeatureAddition> features() {
        return List.copyOf(FEATURES);
    }

    public record FeatureAddition(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step,
            ResourceKey<PlacedFeature> feature) {
    }
}
