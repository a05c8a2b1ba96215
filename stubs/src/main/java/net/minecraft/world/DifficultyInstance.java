// Stand-in for Minecraft's DifficultyInstance (not served here): the difficulty at a place and time (what
// Level.getCurrentDifficultyAt hands a spawning mob); kept as the base difficulty only.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;

    public DifficultyInstance(Difficulty base) {
        this.base = base;
    }

    public Difficulty getDifficulty() { return base; }

}
