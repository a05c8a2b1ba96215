// Stand-in for NeoForge's ItemCapability (not served here): a capability of item stacks, with the providers registered
// for items; a lookup asks the providers of the stack's item in order, first non-null answer wins.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ItemCapability<T, C> {
    private final Identifier name;
    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new ConcurrentHashMap<>();

    private ItemCapability(Identifier name) {
        this.name = name;
    }

    /**
     * Makes a new instance on every call and ignores both classes; NeoForge keeps one capability
     * per name.
     */
    public static <T, C> ItemCapability<T, C> create(Identifier name, Class<T> type, Class<C> context) {
        return new ItemCapability<>(name);
    }

    void addProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, key -> new CopyOnWriteArrayList<>()).add(provider);
    }

    /** Whether any provider is registered for the item. */
    public boolean hasProvider(Item item) {
        return providers.containsKey(item);
    }

    public T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) return null;
        for (ICapabilityProvider<ItemStack, C, T> provider : providers.getOrDefault(stack.getItem(), List.of())) {
            T value = provider.getCapability(stack, context);
            if (value != null) return value;
        }
        return null;
    }
}
