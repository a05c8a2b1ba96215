// Stand-in for Minecraft's EndPodiumFeature (not served here): only what Draconic Next calls.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;

/** The End exit portal; only where it stands is stood in for. */
public final class EndPodiumFeature {
    private EndPodiumFeature() {}

    /** The podium stands at the fight's origin. */
    public static BlockPos getLocation(BlockPos origin) { return origin.immutable(); }
}
