// Stand-in for Minecraft's OptionInstance (not served here): only what Draconic Next calls.
package net.minecraft.client;

/** One option value. */
public final class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = initial;
    }

    public String key() {
        return key;
    }

    public T get() {
        return value;
    }

    /**
     * Stored without the game's checks.
     */
    public void set(T value) {
        this.value = value;
    }
}
