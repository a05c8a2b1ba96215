// Stand-in for Minecraft's Biome (not served here): only what Draconic Next calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/** A biome; only its identity matters here (which holder a chunk cell carries). */
public class Biome {
    // A data pack's worldgen/biome/*.json: a new biome (none of its fields are modelled).
    public static final Codec<Biome> DIRECT_CODEC = MapCodec.unit(Biome::new).codec();
}
