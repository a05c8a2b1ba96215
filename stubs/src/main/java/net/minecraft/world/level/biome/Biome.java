// Stand-in for Minecraft's Biome (not served here): only what Draconic Next calls.
package net.minecraft.world.level.biome;

/** A biome; only its identity matters here (which holder a chunk cell carries). */
public class Biome {
}
