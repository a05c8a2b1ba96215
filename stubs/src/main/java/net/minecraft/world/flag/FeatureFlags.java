// Stand-in for Minecraft's FeatureFlags (not served here): only what Draconic Next calls.
package net.minecraft.world.flag;

public class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(java.util.Set.of("vanilla"));
}
