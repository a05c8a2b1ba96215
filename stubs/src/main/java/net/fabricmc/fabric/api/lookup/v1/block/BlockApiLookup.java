// Stand-in for Fabric's BlockApiLookup (not served here): providers of an API (A) per block entity type, asked with a
// context (C, e.g. the side) for the block entity at a position.
package net.fabricmc.fabric.api.lookup.v1.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

public final class BlockApiLookup<A, C> {
    private static final Map<Identifier, BlockApiLookup<?, ?>> LOOKUPS = new ConcurrentHashMap<>();

    private final Identifier id;
    private final Class<A> apiClass;
    private final Class<C> contextClass;
    private final Map<BlockEntityType<?>, List<BiFunction<BlockEntity, C, ? extends A>>> providers = new ConcurrentHashMap<>();

    private BlockApiLookup(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        this.id = id;
        this.apiClass = apiClass;
        this.contextClass = contextClass;
    }

    /** The lookup with this id, made on first request; asking again with other classes is an error. */
    @SuppressWarnings("unchecked")
    public static <A, C> BlockApiLookup<A, C> get(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        BlockApiLookup<?, ?> lookup = LOOKUPS.computeIfAbsent(id, key -> new BlockApiLookup<>(key, apiClass, contextClass));
        if (lookup.apiClass != apiClass || lookup.contextClass != contextClass) {
            throw new IllegalArgumentException("Block API lookup " + id + " exists with " + lookup.apiClass.getName()
                    + "/" + lookup.contextClass.getName());
        }
        return (BlockApiLookup<A, C>) lookup;
    }

    /** Adds a provider for block entities of the type; providers of one type are asked in order of registration. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> void registerForBlockEntity(BiFunction<? super T, C, ? extends A> provider,
            BlockEntityType<T> type) {
        providers.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>())
                .add((entity, context) -> provider.apply((T) entity, context));
    }

    /** The first non-null API that a provider gives for the block entity at pos, or null. */
    public A find(Level level, BlockPos pos, C context) {
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity == null) {
            return null;
        }
        List<BiFunction<BlockEntity, C, ? extends A>> list = providers.get(entity.getType());
        if (list == null) {
            return null;
        }
        for (BiFunction<BlockEntity, C, ? extends A> provider : list) {
            A api = provider.apply(entity, context);
            if (api != null) {
                return api;
            }
        }
        return null;
    }

    public Identifier getId() {
        return id;
    }

    public Class<A> apiClass() {
        return apiClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }
}
