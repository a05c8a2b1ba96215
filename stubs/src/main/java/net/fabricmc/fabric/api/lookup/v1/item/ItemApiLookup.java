// Stand-in for Fabric's ItemApiLookup (not served here): providers of an API (A) per item, asked with a context (C).
package net.fabricmc.fabric.api.lookup.v1.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ItemApiLookup<A, C> {
    private static final Map<Identifier, ItemApiLookup<?, ?>> LOOKUPS = new ConcurrentHashMap<>();

    private final Identifier id;
    private final Class<A> apiClass;
    private final Class<C> contextClass;
    private final Map<Item, List<ItemApiProvider<A, C>>> providers = new ConcurrentHashMap<>();

    private ItemApiLookup(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        this.id = id;
        this.apiClass = apiClass;
        this.contextClass = contextClass;
    }

    /** The lookup with this id, made on first request; asking again with other classes is an error. */
    @SuppressWarnings("unchecked")
    public static <A, C> ItemApiLookup<A, C> get(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        ItemApiLookup<?, ?> lookup = LOOKUPS.computeIfAbsent(id, key -> new ItemApiLookup<>(key, apiClass, contextClass));
        if (lookup.apiClass != apiClass || lookup.contextClass != contextClass) {
            throw new IllegalArgumentException("Item API lookup " + id + " exists with " + lookup.apiClass.getName()
                    + "/" + lookup.contextClass.getName());
        }
        return (ItemApiLookup<A, C>) lookup;
    }

    /** Adds the provider for each item; providers of one item are asked in order of registration. */
    public void registerForItems(ItemApiProvider<A, C> provider, ItemLike... items) {
        for (ItemLike item : items) {
            providers.computeIfAbsent(item.asItem(), key -> new CopyOnWriteArrayList<>()).add(provider);
        }
    }

    /** The first non-null API that a provider gives for the stack's item, or null. */
    public A find(ItemStack stack, C context) {
        if (stack.isEmpty()) {
            return null;
        }
        List<ItemApiProvider<A, C>> list = providers.get(stack.getItem());
        if (list == null) {
            return null;
        }
        for (ItemApiProvider<A, C> provider : list) {
            A api = provider.find(stack, context);
            if (api != null) {
                return api;
            }
        }
        return null;
    }

    public Identifier getId() {
        return id;
    }

    @FunctionalInterface
    public interface ItemApiProvider<A, C> {
        A find(ItemStack itemStack, C context);
    }
}
