// Stand-in for Minecraft's ItemStackTemplate (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** An item and a count that new stacks are made from (recipe results). JSON: {"id": "...", "count": n}. */
public record ItemStackTemplate(Item item, int count) {
    public static final Codec<ItemStackTemplate> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStackTemplate::item),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStackTemplate::count)
    ).apply(instance, ItemStackTemplate::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = StreamCodec.of(
            (buffer, template) -> {
                buffer.writeVarInt(BuiltInRegistries.ITEM.getId(template.item));
                buffer.writeVarInt(template.count);
            },
            buffer -> new ItemStackTemplate(BuiltInRegistries.ITEM.byId(buffer.readVarInt()), buffer.readVarInt()));

    public ItemStackTemplate(Item item) {
        this(item, 1);
    }

    public ItemStack create() {
        return new ItemStack(item, count);
    }
}
