// Stand-in for Minecraft's QuartPos (not served here): only what Draconic Next calls.
package net.minecraft.core;

// Biome cells are 4x4x4 blocks ("quarts"); a section is 16 blocks = 4 quarts.
public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }

    public static int fromSection(int section) { return section << 2; }
}
