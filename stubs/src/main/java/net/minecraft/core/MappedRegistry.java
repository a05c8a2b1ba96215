// Stand-in for Minecraft's MappedRegistry (not served here): a working registry kept in maps.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One class serves as both a plain and a defaulted registry: a non-null defaultKey supplies the
 * fallbacks that Minecraft keeps in a separate DefaultedMappedRegistry, so getKey, getId, byId and
 * getValue answer unknown input with the default entry.
 */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey; // a defaulted registry answers unknown lookups with this entry
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * Registration is never closed: there is no freeze step, so entries can be added at any time,
     * whereas Minecraft's MappedRegistry throws when it is written to after being frozen.
     */
    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new NullPointerException("null value for " + entryKey);
        if (byLocation.containsKey(entryKey.identifier()))
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        if (byValue.containsKey(value))
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.identifier());
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        toId.put(value, byId.size());
        byId.add(holder);
        byLocation.put(entryKey.identifier(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public synchronized void bindTag(TagKey<T> tag, List<Holder<T>> members) {
        List<Holder<T>> old = tags.put(tag, List.copyOf(members));
        if (old != null) for (Holder<T> h : old) if (h instanceof Holder.Reference<T> r) untag(r, tag);
        for (Holder<T> h : members) if (h instanceof Holder.Reference<T> r) r.addTag(tag);
    }

    private void untag(Holder.Reference<T> ref, TagKey<T> tag) {
        ref.bindTags(ref.tags().filter(t -> !t.equals(tag)).toList());
    }

    private Holder.Reference<T> defaulted() {
        return defaultKey == null ? null : byLocation.get(defaultKey);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        if (h == null) h = defaulted();
        return h == null ? null : h.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        Integer id = toId.get(value);
        if (id == null && defaulted() != null) id = toId.get(defaulted().value());
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        if (id >= 0 && id < byId.size()) return byId.get(id).value();
        Holder.Reference<T> d = defaulted();
        return d == null ? null : d.value();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> h = id == null ? null : byLocation.get(id);
        if (h == null) h = defaulted();
        return h == null ? null : h.value();
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null ? getValue((Identifier) null) : getValue(entryKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public boolean containsKey(Identifier id) { return byLocation.containsKey(id); }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) { return byLocation.containsKey(entryKey.identifier()); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    @Override
    public Set<Identifier> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.stream().map(h -> Map.entry(h.key(), h.value())).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override
    public int size() { return byId.size(); }

    @Override
    public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byId).stream(); }

    @Override
    public Optional<Holder.Reference<T>> getRandom(RandomSource random) {
        return byId.isEmpty() ? Optional.empty() : Optional.of(byId.get(random.nextInt(byId.size())));
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return tags.getOrDefault(tag, List.of());
    }

    @Override
    public Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> {
            Holder.Reference<T> h = byLocation.get(id);
            return h != null ? DataResult.success(h.value()) : DataResult.error(() -> "Unknown registry key in " + key.identifier() + ": " + id);
        }, value -> {
            Holder.Reference<T> h = byValue.get(value);
            // Encoding an unregistered value throws here, while Minecraft's by-name codec returns
            // a DataResult error for it instead.
            if (h == null) throw new IllegalStateException("Unregistered value in " + key.identifier() + ": " + value);
            return h.key().identifier();
        });
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override
    public String toString() { return "Registry[" + key.identifier() + "]"; }
}
