// Stand-in for Minecraft's PlacedFeature (not served here): only what Draconic Next calls.
package net.minecraft.world.level.levelgen.placement;

/** A configured feature with its placement rules; only its registry key is used here. */
public final class PlacedFeature {
}
