// Stand-in for Minecraft's RandomState (not served here): only what Draconic Next calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The noise state of a world's generator; none here, so its sampler is empty. */
public final class RandomState {
    public static final RandomState EMPTY = new RandomState();

    private RandomState() {}

    public Climate.Sampler sampler() { return Climate.Sampler.EMPTY; }
}
