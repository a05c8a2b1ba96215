// Stand-in for NeoForge's DeferredHolder (not served here): a registry entry by key, present once its RegisterEvent ran.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.function.Supplier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private volatile T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public Identifier getId() {
        return key.identifier();
    }

    void bind(T registered) {
        value = registered;
    }

    /** The registered value; an error before its registry's RegisterEvent. */
    @Override
    public T get() {
        T current = value;
        if (current == null) throw new NullPointerException("Trying to access unbound value: " + key.identifier());
        return current;
    }

    static <R> ResourceKey<R> keyIn(ResourceKey<? extends Registry<R>> registry, Identifier id) {
        return ResourceKey.create(registry, id);
    }
}
