// Stand-in for Minecraft's GameRule (not served here): only what Draconic Next calls.
package net.minecraft.world.level.gamerules;

/** A named game rule and its default value. */
public final class GameRule<T> {
    private final String id;
    private final T defaultValue;

    public GameRule(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String id() { return id; }

    public T defaultValue() { return defaultValue; }

    @Override public String toString() { return id; }
}
