// Stand-in for Minecraft's PalettedContainer (not served here): only what Draconic Next calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

/** A size x size x size cube of values, kept in a plain array. */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final Object[] values;

    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.values = new Object[size * size * size];
        java.util.Arrays.fill(values, initial);
    }

    private int index(int x, int y, int z) { return (y * size + z) * size + x; }

    @SuppressWarnings("unchecked")
    @Override public T get(int x, int y, int z) { return (T) values[index(x, y, z)]; }

    public void set(int x, int y, int z, T value) { values[index(x, y, z)] = value; }

    @SuppressWarnings("unchecked")
    @Override public boolean maybeHas(Predicate<T> filter) {
        for (Object value : values) if (filter.test((T) value)) return true;
        return false;
    }
}
