package net.calvolor.draconicnext.common.transport;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The Magnet's logic filter: an allow/deny flag and up to {@link #MAX_ITEMS}
 *  item identities. Identity only — items match regardless of how
 *  they are enchanted or stacked. */
public record MagnetFilter(boolean allow, List<Item> items) {

    public static final int MAX_ITEMS = 9;
    /**
     * A deny filter with no items admits everything.
     */
    public static final MagnetFilter EMPTY = new MagnetFilter(false, List.of());

    public MagnetFilter {
        // Lists longer than MAX_ITEMS keep only their first nine entries. List.copyOf also makes
        // the list immutable and throws on a null element.
        items = List.copyOf(items.size() > MAX_ITEMS ? items.subList(0, MAX_ITEMS) : items);
    }

    public static final Codec<MagnetFilter> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("allow", false).forGetter(MagnetFilter::allow),
            BuiltInRegistries.ITEM.byNameCodec().listOf().optionalFieldOf("items", List.of()).forGetter(MagnetFilter::items)
    ).apply(instance, MagnetFilter::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, MagnetFilter> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, MagnetFilter::allow,
            ByteBufCodecs.registry(Registries.ITEM).apply(ByteBufCodecs.list(MAX_ITEMS)), MagnetFilter::items,
            MagnetFilter::new);

    /** Whether {@code stack} is admitted. An empty filter admits everything,
     *  an allow filter with no items admits nothing. */
    public boolean accepts(ItemStack stack) {
        boolean listed = items.contains(stack.getItem());
        // A deny filter admits every item that is not listed.
        return allow ? listed : !listed;
    }

    /** The filter with {@code item} added (or removed if already present);
     *  null when the add would exceed {@code capacity}. */
    public MagnetFilter toggle(Item item, int capacity) {
        List<Item> next = new ArrayList<>(items);
        if (!next.remove(item)) {
            // Capacity is clipped to MAX_ITEMS, so a capacity of 0 refuses every add. Removing an
            // item always succeeds.
            if (next.size() >= Math.min(capacity, MAX_ITEMS)) return null;
            next.add(item);
        }
        return new MagnetFilter(allow, next);
    }

    public MagnetFilter flipped() {
        return new MagnetFilter(!allow, items);
    }
}
