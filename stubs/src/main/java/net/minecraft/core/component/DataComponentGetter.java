// Stand-in for Minecraft's DataComponentGetter (not served here): only what Draconic Next calls.
package net.minecraft.core.component;

public interface DataComponentGetter {
    // The value, or null when absent.
    <T> T get(DataComponentType<? extends T> type);

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
}
