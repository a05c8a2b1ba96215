// Stand-in for Minecraft's ChunkAccess (not served here): only what Draconic Next calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;

/** A chunk column: its position and its 16-block-high sections (which hold the biomes here). */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor height, Holder<Biome> biome) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = height;
        this.sections = new LevelChunkSection[height.getSectionsCount()];
        // Each section starts with all its biome cells set to the biome passed in, unlike the
        // game, which fills new sections with plains.
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biome);
    }

    public ChunkPos getPos() { return chunkPos; }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    @Override public int getMinY() { return levelHeightAccessor.getMinY(); }

    @Override public int getHeight() { return levelHeightAccessor.getHeight(); }

    public int getSectionIndex(int y) { return (y >> 4) - getMinSectionY(); }

    public int getSectionYFromSectionIndex(int index) { return index + getMinSectionY(); }

    public void markUnsaved() { unsaved = true; }

    public boolean isUnsaved() { return unsaved; }

    public void tryMarkSaved() { unsaved = false; }
}
