// Stand-in for Minecraft's Ingredient (not served here): only what Draconic Next calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The items a recipe slot accepts: a fixed set, or an item tag (looked up when tested). In JSON an item id,
 * "#tag", or a list of item ids.
 */
public final class Ingredient implements Predicate<ItemStack> {
    private final HolderSet<Item> values;
    private final TagKey<Item> tag;

    private Ingredient(HolderSet<Item> values, TagKey<Item> tag) {
        this.values = values;
        this.tag = tag;
    }

    public static Ingredient of(HolderSet<Item> values) {
        return new Ingredient(values, null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(null, tag);
    }

    public static Ingredient of(Item... items) {
        List<Holder<Item>> holders = new ArrayList<>();
        for (Item item : items) holders.add(BuiltInRegistries.ITEM.wrapAsHolder(item));
        return of(HolderSet.direct(holders));
    }

    /** The accepted items. */
    public Stream<Holder<Item>> items() {
        if (tag != null) return StreamSupport.stream(BuiltInRegistries.ITEM.getTagOrEmpty(tag).spliterator(), false);
        return values.stream();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (tag != null) return stack.is(tag);
        return values.stream().anyMatch(holder -> holder.value() == stack.getItem());
    }

    public boolean isEmpty() {
        return items().findAny().isEmpty();
    }

    private static DataResult<Holder<Item>> item(String id) {
        Identifier parsed = Identifier.tryParse(id);
        // Any registered id is accepted, minecraft:air included, unlike Minecraft, whose
        // ingredient codec refuses air.
        if (parsed == null || !BuiltInRegistries.ITEM.containsKey(parsed)) return DataResult.error(() -> "Unknown item " + id);
        return DataResult.success(BuiltInRegistries.ITEM.wrapAsHolder(BuiltInRegistries.ITEM.getValue(parsed)));
    }

    private static String id(Holder<Item> holder) {
        return BuiltInRegistries.ITEM.getKey(holder.value()).toString();
    }

    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
            if (input.tag != null) return DataResult.success(ops.createString("#" + input.tag.location()));
            List<Holder<Item>> holders = input.values.stream().toList();
            if (holders.size() == 1) return DataResult.success(ops.createString(id(holders.get(0))));
            return DataResult.success(ops.createList(holders.stream().map(holder -> ops.createString(id(holder)))));
        }

        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> single = ops.getStringValue(input);
            if (!single.isError()) {
                String text = single.getOrThrow();
                if (text.startsWith("#")) {
                    Identifier location = Identifier.tryParse(text.substring(1));
                    if (location == null) return DataResult.error(() -> "Bad tag " + text);
                    return DataResult.success(Pair.of(of(TagKey.create(Registries.ITEM, location)), ops.empty()));
                }
                return item(text).map(holder -> Pair.of(of(HolderSet.direct(List.of(holder))), ops.empty()));
            }
            DataResult<Stream<T>> list = ops.getStream(input);
            if (list.isError()) return DataResult.error(() -> "Not an item, tag or item list: " + input);
            List<Holder<Item>> holders = new ArrayList<>();
            for (T element : list.getOrThrow().toList()) {
                DataResult<String> text = ops.getStringValue(element);
                if (text.isError()) return DataResult.error(() -> "Not an item id: " + element);
                DataResult<Holder<Item>> holder = item(text.getOrThrow());
                if (holder.isError()) return DataResult.error(() -> "Unknown item " + text.getOrThrow());
                holders.add(holder.getOrThrow());
            }
            if (holders.isEmpty()) return DataResult.error(() -> "Empty ingredient");
            return DataResult.success(Pair.of(of(HolderSet.direct(holders)), ops.empty()));
        }
    };

    /** Sends the accepted items (numeric registry ids); arrives as a fixed set. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buffer, ingredient) -> {
                // A tag ingredient is flattened to the items its tag holds at the moment of
                // sending, and the tag name itself is not sent, unlike Minecraft, whose holder-set
                // stream codec can send the tag.
                List<Holder<Item>> holders = ingredient.items().toList();
                buffer.writeVarInt(holders.size());
                for (Holder<Item> holder : holders) buffer.writeVarInt(BuiltInRegistries.ITEM.getId(holder.value()));
            },
            buffer -> {
                int size = buffer.readVarInt();
                List<Holder<Item>> holders = new ArrayList<>(size);
                for (int i = 0; i < size; i++) holders.add(BuiltInRegistries.ITEM.wrapAsHolder(BuiltInRegistries.ITEM.byId(buffer.readVarInt())));
                return of(HolderSet.direct(holders));
            });
}
