/*
 * Keeps, per link id string, the last recorded holder of a bound dislocator half, in saved data
 * attached to the overworld's storage so one instance serves every dimension. `carriedBy` and
 * `storedAt` overwrite the record, `remove` drops it, and each marks the data dirty only when the
 * stored value actually changes. Repeated identical reports therefore do not cause a save.
 */
package net.calvolor.draconicnext.common.transport;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Server-saved last known locations of bound dislocator halves: either the
 * player carrying a half or the block position it is stored at.
 */
public final class BoundLinkData extends SavedData {

    /**
     * A present player means the half is carried, and the position is where that player was last
     * reported. An empty player means the half is stored at the position.
     */
    public record Holder(Optional<UUID> player, ResourceKey<Level> dimension, BlockPos pos) {
        static final Codec<Holder> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.optionalFieldOf("player").forGetter(Holder::player),
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(Holder::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Holder::pos)
        ).apply(instance, Holder::new));
    }

    /**
     * Saved as a plain map from link id to holder.
     */
    private static final Codec<BoundLinkData> CODEC = Codec.unboundedMap(Codec.STRING, Holder.CODEC)
            .xmap(BoundLinkData::new, data -> data.links);
    private static final SavedDataType<BoundLinkData> TYPE = new SavedDataType<>(
            DraconicNext.id("bound_dislocator_links"),
            BoundLinkData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final Map<String, Holder> links;

    public BoundLinkData() {
        this(Map.of());
    }

    private BoundLinkData(Map<String, Holder> links) {
        // Copies into a `HashMap` because `Map.of()` and a decoded map may not allow the later
        // puts and removes.
        this.links = new HashMap<>(links);
    }

    public static BoundLinkData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Holder get(String linkId) {
        return links.get(linkId);
    }

    public void carriedBy(String linkId, UUID player, ResourceKey<Level> dimension, BlockPos pos) {
        Holder holder = new Holder(Optional.of(player), dimension, pos);
        // `put` returns the previous holder, or null for a new id. Since null never equals the new
        // holder, a first insert always marks the data dirty.
        if (!holder.equals(links.put(linkId, holder))) {
            setDirty();
        }
    }

    public void storedAt(String linkId, ResourceKey<Level> dimension, BlockPos pos) {
        // `immutable()` keeps a mutable position passed in from changing the stored record
        // afterwards.
        Holder holder = new Holder(Optional.empty(), dimension, pos.immutable());
        if (!holder.equals(links.put(linkId, holder))) {
            setDirty();
        }
    }

    public void remove(String linkId) {
        if (links.remove(linkId) != null) {
            setDirty();
        }
    }
}
