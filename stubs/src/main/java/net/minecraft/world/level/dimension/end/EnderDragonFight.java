// Stand-in for Minecraft's EnderDragonFight (not served here): only what Draconic Next calls.
package net.minecraft.world.level.dimension.end;

/** The End's dragon fight; only whether a dragon was killed before is kept. */
public class EnderDragonFight {
    private boolean previouslyKilled;

    public boolean hasPreviouslyKilledDragon() { return previouslyKilled; }

    public void setPreviouslyKilledDragon(boolean killed) { this.previouslyKilled = killed; }
}
