// Stand-in for Minecraft's ItemEnchantments (not served here): only what Draconic Next calls.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Enchantments and their levels on a stack. Saved and sent by enchantment id; a read-back holder carries only the
 * key (until a registry is at hand), so look-ups also match holders by key.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Codec.STRING, Codec.intRange(1, 255))
            .xmap(ItemEnchantments::fromIds, ItemEnchantments::toIds);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemEnchantments> STREAM_CODEC = StreamCodec.of(
            (buffer, enchantments) -> {
                // Each enchantment goes over the wire as its id string, unlike Minecraft, which
                // writes the numeric registry id.
                Map<String, Integer> ids = enchantments.toIds();
                buffer.writeVarInt(ids.size());
                ids.forEach((id, level) -> {
                    buffer.writeUtf(id);
                    buffer.writeVarInt(level);
                });
            },
            buffer -> {
                int size = buffer.readVarInt();
                Map<String, Integer> ids = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) ids.put(buffer.readUtf(), buffer.readVarInt());
                return fromIds(ids);
            });

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    private static ItemEnchantments fromIds(Map<String, Integer> ids) {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> map = new Object2IntLinkedOpenHashMap<>();
        ids.forEach((id, level) -> {
            // Ids that do not parse are silently dropped, and the rest become key-only holders
            // with no registry check, unlike Minecraft, which resolves each id against the
            // enchantment registry and fails on an unknown one.
            Identifier parsed = Identifier.tryParse(id);
            if (parsed != null && level > 0) {
                map.put(new Holder.Reference<>(ResourceKey.create(Registries.ENCHANTMENT, parsed), null), (int) level);
            }
        });
        return map.isEmpty() ? EMPTY : new ItemEnchantments(map);
    }

    private Map<String, Integer> toIds() {
        Map<String, Integer> ids = new LinkedHashMap<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.object2IntEntrySet()) {
            entry.getKey().unwrapKey().ifPresent(key -> ids.put(key.identifier().toString(), entry.getIntValue()));
        }
        return ids;
    }

    private static boolean same(Holder<Enchantment> a, Holder<Enchantment> b) {
        if (a.equals(b)) return true;
        Optional<ResourceKey<Enchantment>> key = a.unwrapKey();
        return key.isPresent() && b.unwrapKey().map(other -> other.identifier().equals(key.get().identifier())).orElse(false);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        if (enchantments.containsKey(enchantment)) return enchantments.getInt(enchantment);
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.object2IntEntrySet()) {
            if (same(entry.getKey(), enchantment)) return entry.getIntValue();
        }
        return 0;
    }

    public Set<Holder<Enchantment>> keySet() {
        return java.util.Collections.unmodifiableSet(enchantments.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return java.util.Collections.unmodifiableSet(enchantments.object2IntEntrySet());
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    /** Equal when they hold the same enchantments (matched by key) at the same levels. */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemEnchantments that) || that.size() != size()) return false;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.object2IntEntrySet()) {
            if (that.getLevel(entry.getKey()) != entry.getIntValue()) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.object2IntEntrySet()) {
            Object key = entry.getKey().unwrapKey().<Object>map(ResourceKey::identifier).orElse(entry.getKey());
            hash += key.hashCode() ^ entry.getIntValue();
        }
        return hash;
    }

    @Override
    public String toString() {
        return "ItemEnchantments" + enchantments;
    }

    /** A changeable copy. */
    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(ItemEnchantments source) {
            this.enchantments = new Object2IntLinkedOpenHashMap<>(source.enchantments);
        }

        /** Sets the level; 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            enchantments.keySet().removeIf(present -> same(present, enchantment));
            if (level > 0) enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            int current = 0;
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.object2IntEntrySet()) {
                if (same(entry.getKey(), enchantment)) current = entry.getIntValue();
            }
            if (level > current) set(enchantment, level);
        }

        public void removeIf(Predicate<Holder<Enchantment>> predicate) {
            enchantments.keySet().removeIf(predicate);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return new ItemEnchantments(enchantments).getLevel(enchantment);
        }

        public Set<Holder<Enchantment>> keySet() {
            return enchantments.keySet();
        }

        public ItemEnchantments toImmutable() {
            return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(enchantments));
        }
    }
}
