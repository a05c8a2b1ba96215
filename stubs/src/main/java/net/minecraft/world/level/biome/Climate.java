// Stand-in for Minecraft's Climate (not served here): only what Draconic Next calls.
package net.minecraft.world.level.biome;

/** Climate noise; there is no world generation here, so the sampler carries nothing. */
public final class Climate {
    private Climate() {}

    public static final class Sampler {
        public static final Sampler EMPTY = new Sampler();

        private Sampler() {}
    }
}
