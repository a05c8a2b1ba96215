// Stand-in for Minecraft's Stat (not served here): one statistic (a type and the entry it counts).
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
    public StatType<T> getType() { return type; }

    public T getValue() { return value; }
}
