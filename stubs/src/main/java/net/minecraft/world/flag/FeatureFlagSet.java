// Stand-in for Minecraft's FeatureFlagSet (not served here): only what Draconic Next calls.
package net.minecraft.world.flag;

import java.util.Set;

/** A set of enabled feature flags, by name. */
public record FeatureFlagSet(Set<String> flags) {
    public boolean isSubsetOf(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }
}
