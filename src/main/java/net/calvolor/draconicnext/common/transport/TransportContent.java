/*
 * Registers the transport items, blocks, block entity types, entity type, recipe serializer and
 * network payloads through the platform, keeping each returned Supplier in a field. The
 * constructor stores the object in a static field first, so code such as PlacedItemBlockEntity's
 * constructor can reach the registered types later through get(). Factories that need another
 * entry, like the receptacle block item, call that entry's supplier inside their lambda, so it is
 * resolved only when the factory runs. Several entries are also put into the shared content item
 * and block maps.
 */
package net.calvolor.draconicnext.common.transport;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.platform.Platform;

/** Registers the transport items, blocks, block entities, entity, recipe serializer and payloads. */
public final class TransportContent {
    /**
     * Set by the constructor and read by get(); get() fails until a TransportContent has been
     * constructed.
     */
    private static TransportContent instance;

    public final Supplier<DataComponentType<AdvancedDislocatorData>> advancedData;
    public final Supplier<DataComponentType<BoundLink>> boundLink;
    public final Supplier<DataComponentType<MagnetFilter>> magnetFilter;
    public final Supplier<Item> advancedDislocator;
    public final Supplier<Item> boundDislocator;
    public final Supplier<Item> p2pDislocator;
    public final Supplier<Item> playerDislocator;
    public final Supplier<Item> manipulator;
    public final Supplier<Block> receptacle;
    public final Supplier<Block> portal;
    public final Supplier<Block> placedItem;
    public final Supplier<BlockEntityType<DislocatorReceptacleBlockEntity>> receptacleEntity;
    public final Supplier<BlockEntityType<DislocatorPortalBlockEntity>> portalEntity;
    public final Supplier<BlockEntityType<PlacedItemBlockEntity>> placedItemEntity;
    public final Supplier<EntityType<EnderEnergyManipulatorEntity>> manipulatorEntity;
    public final Supplier<RecipeSerializer<DislocatorCloneRecipe>> cloneSerializer;

    public TransportContent(Platform platform, DEContent content) {
        // Assigned before any registration so that code called while registered objects are built
        // can already use get().
        instance = this;

        // Each data component gets a persistent codec for saved stacks and a stream codec so the
        // value reaches clients.
        advancedData = platform.register(Registries.DATA_COMPONENT_TYPE,
                DraconicNext.id("advanced_dislocator"),
                () -> DataComponentType.<AdvancedDislocatorData>builder()
                        .persistent(AdvancedDislocatorData.CODEC)
                        .networkSynchronized(AdvancedDislocatorData.STREAM_CODEC)
                        .build());
        boundLink = platform.register(Registries.DATA_COMPONENT_TYPE,
                DraconicNext.id("bound_link"),
                () -> DataComponentType.<BoundLink>builder()
                        .persistent(BoundLink.CODEC)
                        .networkSynchronized(BoundLink.STREAM_CODEC)
                        .build());
        magnetFilter = platform.register(Registries.DATA_COMPONENT_TYPE,
                DraconicNext.id("magnet_filter"),
                () -> DataComponentType.<MagnetFilter>builder()
                        .persistent(MagnetFilter.CODEC)
                        .networkSynchronized(MagnetFilter.STREAM_CODEC)
                        .build());

        // The three-argument item registers a factory; the one-argument item builds properties
        // whose id matches the registry name, which the item constructor needs.
        advancedDislocator = item(platform, "dislocator_advanced",
                () -> new AdvancedDislocatorItem(item("dislocator_advanced").stacksTo(1)));
        // Only some entries go into content.items; the bound dislocator is registered without
        // being added to that map.
        content.items.put("dislocator_advanced", advancedDislocator);
        boundDislocator = item(platform, "dislocator_bound",
                () -> new BoundDislocatorItem(item("dislocator_bound").stacksTo(1).rarity(net.minecraft.world.item.Rarity.RARE)));
        // The boolean picks the mode of UnboundDislocatorItem: false makes a linked pair, true
        // links to the user.
        p2pDislocator = item(platform, "dislocator_p2p",
                () -> new UnboundDislocatorItem(item("dislocator_p2p").stacksTo(1).rarity(net.minecraft.world.item.Rarity.RARE), false));
        content.items.put("dislocator_p2p", p2pDislocator);
        playerDislocator = item(platform, "dislocator_player",
                () -> new UnboundDislocatorItem(item("dislocator_player").stacksTo(1).rarity(net.minecraft.world.item.Rarity.RARE), true));
        content.items.put("dislocator_player", playerDislocator);
        manipulator = item(platform, "ender_energy_manipulator",
                () -> new EnderEnergyManipulatorItem(item("ender_energy_manipulator").stacksTo(8)));
        content.items.put("ender_energy_manipulator", manipulator);

        receptacle = platform.register(Registries.BLOCK, DraconicNext.id("dislocator_receptacle"),
                () -> new DislocatorReceptacleBlock(block("dislocator_receptacle")
                        .strength(5.0F, 10.0F).sound(SoundType.STONE)));
        content.blocks.put("dislocator_receptacle", receptacle);
        // receptacle.get() sits inside the lambda, so the block is looked up only when the block
        // item is created.
        content.items.put("dislocator_receptacle", item(platform, "dislocator_receptacle",
                () -> new BlockItem(receptacle.get(), item("dislocator_receptacle").useBlockDescriptionPrefix())));
        // A strength of -1 makes the block unbreakable by mining; pushReaction BLOCK stops pistons
        // from moving it.
        portal = platform.register(Registries.BLOCK, DraconicNext.id("portal"),
                () -> new DislocatorPortalBlock(block("portal")
                        .strength(-1.0F, 3_600_000.0F).noCollision().noOcclusion().noLootTable()
                        .sound(SoundType.GLASS).pushReaction(PushReaction.BLOCK)));
        content.blocks.put("portal", portal);
        // No loot table because PlacedItemBlockEntity drops its own contents on removal; DESTROY
        // breaks the block when a piston pushes it.
        placedItem = platform.register(Registries.BLOCK, DraconicNext.id("placed_item"),
                () -> new PlacedItemBlock(block("placed_item").strength(1.5F, 10.0F)
                        .noOcclusion().noLootTable().sound(SoundType.STONE)
                        .pushReaction(PushReaction.DESTROY)));
        content.blocks.put("placed_item", placedItem);

        // Each block entity type accepts only the one block it is bound to.
        receptacleEntity = platform.register(Registries.BLOCK_ENTITY_TYPE,
                DraconicNext.id("dislocator_receptacle"),
                () -> new BlockEntityType<>(DislocatorReceptacleBlockEntity::new,
                        Set.of(receptacle.get())));
        portalEntity = platform.register(Registries.BLOCK_ENTITY_TYPE,
                DraconicNext.id("portal"),
                () -> new BlockEntityType<>(DislocatorPortalBlockEntity::new, Set.of(portal.get())));
        placedItemEntity = platform.register(Registries.BLOCK_ENTITY_TYPE,
                DraconicNext.id("placed_item"),
                () -> new BlockEntityType<>(PlacedItemBlockEntity::new, Set.of(placedItem.get())));
        // Small, fire-immune entity that cannot be summoned by command; build needs the entity
        // type's resource key.
        manipulatorEntity = platform.register(Registries.ENTITY_TYPE,
                DraconicNext.id("ender_energy_manipulator"),
                () -> EntityType.Builder.of(EnderEnergyManipulatorEntity::new, MobCategory.MISC)
                        .sized(0.5F, 0.5F).clientTrackingRange(10).fireImmune().noSummon()
                        .build(ResourceKey.create(Registries.ENTITY_TYPE, DraconicNext.id("ender_energy_manipulator"))));
        cloneSerializer = platform.register(Registries.RECIPE_SERIALIZER,
                DraconicNext.id("dislocator_clone"),
                () -> DislocatorCloneRecipe.SERIALIZER);

        // Serverbound payloads are handled on the server, clientbound ones on the client; the
        // bound-link query and info payloads form a request and reply pair.
        DEPayloads.serverbound(AdvancedDislocatorPayload.TYPE, AdvancedDislocatorPayload.STREAM_CODEC,
                AdvancedDislocatorPayload::handle);
        DEPayloads.serverbound(BoundLinkQueryPayload.TYPE, BoundLinkQueryPayload.STREAM_CODEC,
                BoundLinkQueryPayload::handle);
        DEPayloads.clientbound(BoundLinkInfoPayload.TYPE, BoundLinkInfoPayload.STREAM_CODEC,
                BoundLinkInfoPayload::handle);
        DEPayloads.serverbound(PlaceItemPayload.TYPE, PlaceItemPayload.STREAM_CODEC,
                PlaceItemPayload::handle);
    }

    public static TransportContent get() {
        return Objects.requireNonNull(instance, "Transport content is not registered");
    }

    /**
     * Registers an item factory under the mod namespace and returns its supplier.
     */
    private static Supplier<Item> item(Platform platform, String id, Supplier<Item> item) {
        return platform.register(Registries.ITEM, DraconicNext.id(id), item);
    }

    /**
     * Item properties must carry their registry key before the item is constructed.
     */
    private static Item.Properties item(String path) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DraconicNext.id(path)));
    }

    private static BlockBehaviour.Properties block(String path) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, DraconicNext.id(path)));
    }
}
