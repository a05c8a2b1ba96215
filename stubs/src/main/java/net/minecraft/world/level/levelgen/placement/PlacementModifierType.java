// Stand-in for Minecraft's PlacementModifierType (not served here): only what Draconic Next calls.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

/** A registered kind of placement modifier: its codec. */
@FunctionalInterface
public interface PlacementModifierType<P extends PlacementModifier> {
    MapCodec<P> codec();
}
