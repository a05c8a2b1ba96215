// Stand-in for Minecraft's WorldGenLevel (not served here): only what Draconic Next calls.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** The level that features and structure pieces write into while a chunk generates. */
public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    ServerLevel getLevel();
}
