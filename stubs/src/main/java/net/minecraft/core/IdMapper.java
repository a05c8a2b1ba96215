// Stand-in for Minecraft's IdMapper (not served here): only what Draconic Next calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Gives values numbers 0, 1, 2... in the order they are added. */
public class IdMapper<T> implements IdMap<T>, Iterable<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public void add(T value) {
        if (ids.containsKey(value)) return;
        ids.put(value, values.size());
        values.add(value);
    }

    @Override public int getId(T value) { return ids.getOrDefault(value, DEFAULT); }

    @Override public T byId(int id) { return id >= 0 && id < values.size() ? values.get(id) : null; }

    public int size() { return values.size(); }

    @Override public Iterator<T> iterator() { return values.iterator(); }
}
