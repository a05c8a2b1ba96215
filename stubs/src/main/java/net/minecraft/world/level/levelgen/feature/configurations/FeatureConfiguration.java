// Stand-in for Minecraft's FeatureConfiguration (not served here): only what Draconic Next calls.
package net.minecraft.world.level.levelgen.feature.configurations;

/** The settings a feature is placed with. */
public interface FeatureConfiguration {
}
