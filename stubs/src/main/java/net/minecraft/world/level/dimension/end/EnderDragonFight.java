// Stand-in for Minecraft's EnderDragonFight (not served here): only what Draconic Next calls.
package net.minecraft.world.level.dimension.end;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** The End's dragon fight: its level, the exit portal's origin, and whether a dragon was killed before. */
public class EnderDragonFight {
    private final ServerLevel level;
    private final BlockPos origin;
    private boolean previouslyKilled;

    public EnderDragonFight(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public boolean hasPreviouslyKilledDragon() { return previouslyKilled; }

    public void setPreviouslyKilledDragon(boolean killed) { this.previouslyKilled = killed; }

    /** The fight's dragon has died: from now on a dragon was killed before. */
    public void setDragonKilled(EnderDragon dragon) { this.previouslyKilled = true; }
}
