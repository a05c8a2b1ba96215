// Stand-in for Minecraft's WorldgenRandom (not served here): only what Draconic Next calls.
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.util.RandomSource;

/** A seeded random for world generation. */
public class WorldgenRandom implements RandomSource {
    private final Random random;

    public WorldgenRandom(RandomSource source) { this.random = new Random(source.nextLong()); }

    public WorldgenRandom(long seed) { this.random = new Random(seed); }

    /** Seeds it for a structure start in a chunk. */
    public void setLargeFeatureSeed(long worldSeed, int chunkX, int chunkZ) {
        random.setSeed(worldSeed);
        long a = random.nextLong(), b = random.nextLong();
        random.setSeed(chunkX * a ^ chunkZ * b ^ worldSeed);
    }

    @Override public RandomSource fork() { return new WorldgenRandom(random.nextLong()); }
    @Override public void setSeed(long seed) { random.setSeed(seed); }
    @Override public int nextInt() { return random.nextInt(); }
    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
}
