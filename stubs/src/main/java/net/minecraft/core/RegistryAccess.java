// Stand-in for Minecraft's RegistryAccess (not served here): what Level.registryAccess() hands the mod.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }

    // Built-in registries come from BuiltInRegistries; any other (data-driven: damage types, enchantments, biomes...)
    // is an empty registry made on first use, which the host fills from data.
    final class Simple implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> dynamic = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey) {
            Registry<?> builtIn = BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
            if (builtIn != null) return Optional.of((Registry<E>) builtIn);
            return Optional.of((Registry<E>) dynamic.computeIfAbsent(registryKey,
                    k -> new MappedRegistry<>((ResourceKey<? extends Registry<E>>) registryKey)));
        }
    }
}
