// Stand-in for Minecraft's LevelHeightAccessor (not served here): only what Draconic Next calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The vertical extent of a level: blocks live from getMinY() to getMaxY() inclusive. */
public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() { return getMinY() + getHeight() - 1; }

    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }

    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default boolean isInsideBuildHeight(int y) { return !isOutsideBuildHeight(y); }

    default int getSectionsCount() { return getHeight() >> 4; }

    default int getMinSectionY() { return getMinY() >> 4; }
}
