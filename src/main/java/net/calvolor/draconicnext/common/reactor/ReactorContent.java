/*
 * Each registration goes through the platform and comes back as a supplier, which is kept in a
 * public field or in the content item and block maps under the same name used for its id. The
 * blocks are registered before the block entity types, whose factories resolve the block
 * suppliers. Stabilizer and injector share one block class, told apart by a boolean flag.
 */
package net.calvolor.draconicnext.common.reactor;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyEndpoints;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.platform.Platform;
import net.calvolor.draconicnext.common.reactor.client.ReactorCollapse;

/**
 * Registers the reactor's items, blocks, block entities, menu, fuel data component, sounds, energy endpoint and
 * collapse payload.
 */
public final class ReactorContent {
    /**
     * Each name becomes an item of epic rarity, with the name used both as its id and as its key
     * in content.items.
     */
    public static final String[] CHAOS = {"chaos_shard", "chaos_fragment_large", "chaos_fragment_medium", "chaos_fragment_small"};
    /**
     * Each name becomes a plain item with default properties, registered the same way.
     */
    public static final String[] PARTS = {
            "reactor_stabilizer_frame", "reactor_inner_rotor", "reactor_outer_rotor", "reactor_rotor_assembly", "reactor_focus_ring"
    };

    public final Supplier<Block> core, stabilizer, injector;
    public final Supplier<BlockEntityType<ReactorCoreBlockEntity>> coreEntity;
    public final Supplier<BlockEntityType<ReactorComponentBlockEntity>> componentEntity;
    public final Supplier<MenuType<ReactorMenu>> menu;
    public final Supplier<DataComponentType<ReactorFuel>> fuel;
    public final Supplier<SoundEvent> coreSound, explosionSound;

    public ReactorContent(Platform platform, DEContent content) {
        for (var name : CHAOS) {
            content.items.put(name, platform.register(Registries.ITEM, DraconicNext.id(name),
                    () -> new Item(item(name).rarity(Rarity.EPIC))));
        }

        for (var name : PARTS) {
            content.items.put(name, platform.register(Registries.ITEM, DraconicNext.id(name), () -> new Item(item(name))));
        }

        // The fuel component is saved with ReactorFuel.CODEC and sent to clients with
        // ReactorFuel.STREAM_CODEC.
        fuel = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("reactor_fuel"), () -> DataComponentType
                .<ReactorFuel>builder()
                .persistent(ReactorFuel.CODEC)
                .networkSynchronized(ReactorFuel.STREAM_CODEC)
                .build());

        // The three blocks share strength (hardness 25, resistance 2000), no occlusion and metal
        // sounds. The trailing boolean passed to ReactorComponentBlock is false for stabilizers
        // and true for injectors, and ReactorComponentBlockEntity.injector reads it back.
        core = block(platform, content, "reactor_core", () -> new ReactorCoreBlock(block("reactor_core")
                .strength(25, 2000).noOcclusion().sound(SoundType.METAL)));
        stabilizer = block(platform, content, "reactor_stabilizer", () -> new ReactorComponentBlock(block("reactor_stabilizer")
                .strength(25, 2000).noOcclusion().sound(SoundType.METAL), false));
        injector = block(platform, content, "reactor_injector", () -> new ReactorComponentBlock(block("reactor_injector")
                .strength(25, 2000).noOcclusion().sound(SoundType.METAL), true));

        // The valid-block set is built from core.get() inside the factory lambda, so the block
        // must already be registered when the type is created.
        coreEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("reactor_core"),
                () -> new BlockEntityType<>(ReactorCoreBlockEntity::new, Set.of(core.get())));
        // Stabilizers and injectors share this single block entity type.
        componentEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("reactor_component"),
                () -> new BlockEntityType<>(ReactorComponentBlockEntity::new, Set.of(stabilizer.get(), injector.get())));

        // Both sounds use their registry id as the sound location and have a variable range.
        coreSound = platform.register(Registries.SOUND_EVENT, DraconicNext.id("core_sound"),
                () -> SoundEvent.createVariableRangeEvent(DraconicNext.id("core_sound")));
        explosionSound = platform.register(Registries.SOUND_EVENT, DraconicNext.id("reactor_explosion"),
                () -> SoundEvent.createVariableRangeEvent(DraconicNext.id("reactor_explosion")));

        // The menu type is built by the platform from ReactorMenu's constructor.
        menu = platform.register(Registries.MENU, DraconicNext.id("reactor"), () -> platform.createMenuType(ReactorMenu::new));

        // Injectors take energy from the side opposite their facing.
        EnergyEndpoints.register(componentEntity, (component, side) ->
                component.injector() && side == component.facing().getOpposite() ? component.energy() : null);

        // The collapse payload is registered as client-bound, and each one received is handed to
        // ReactorCollapse.accept.
        DEPayloads.clientbound(ReactorCollapsePayload.TYPE, ReactorCollapsePayload.STREAM_CODEC,
                payload -> ReactorCollapse.accept(payload));
    }

    /**
     * Registers the block, stores its supplier in content.blocks, and registers a BlockItem with
     * the same id that resolves the block through the supplier. It returns the block supplier.
     */
    private static Supplier<Block> block(
            Platform platform,
            DEContent content,
            String name,
            Supplier<Block> block
    ) {
        var registered = platform.register(Registries.BLOCK, DraconicNext.id(name), block);
        content.blocks.put(name, registered);

        content.items.put(name, platform.register(Registries.ITEM, DraconicNext.id(name),
                () -> new BlockItem(registered.get(), item(name).useBlockDescriptionPrefix())));

        return registered;
    }

    /**
     * Item properties carrying the item registry key for the name, used for every item registered
     * here.
     */
    private static Item.Properties item(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DraconicNext.id(name)));
    }

    /**
     * Block properties carrying the block registry key for the name.
     */
    private static BlockBehaviour.Properties block(String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, DraconicNext.id(name)));
    }
}
