/*
 * Creates and registers the machine component types, blocks, items, block entity types and menus
 * through the given Platform in one constructor, keeping each as a Supplier field to be resolved
 * later. Only one instance may exist, and it becomes the static instance that get() returns. Its
 * items and blocks are also added to the shared DEContent maps, which item(), coreTier and
 * coreStack read from. The registration factories are lambdas that call get() on earlier
 * suppliers, so the order is: components, then blocks with their items, the other items, block
 * entity types and menus, and last the energy endpoint and payload hooks.
 */
package net.calvolor.draconicnext.common.machines;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyEndpoints;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.platform.Platform;

/** The machines registry surface: blocks, items, item components, block entities and menus. */
public final class MachinesContent {
    /**
     * These keys only name a tag or registry entry under the mod namespace; what they contain
     * comes from data.
     */
    public static final TagKey<Item> ORE_DOUBLING =
        TagKey.create(Registries.ITEM, DraconicNext.id("ore_doubling"));
    public static final TagKey<Item> CHEST_BLACKLIST =
        TagKey.create(Registries.ITEM, DraconicNext.id("draconium_chest_blacklist"));
    public static final ResourceKey<Enchantment> REAPER =
        ResourceKey.create(Registries.ENCHANTMENT, DraconicNext.id("enchant_reaper"));

    /**
     * Set by the constructor and never cleared; get() and the duplicate-construction check both
     * depend on it.
     */
    private static MachinesContent instance;

    private final DEContent content;
    /**
     * Holds only the blocks made through block(), keyed by registry path in registration order;
     * the same suppliers also go into content.blocks.
     */
    public final Map<String, Supplier<Block>> blocks = new LinkedHashMap<>();

    public final Supplier<DataComponentType<Identifier>> mobSoul;
    public final Supplier<DataComponentType<Integer>> spawnerTier;
    public final Supplier<DataComponentType<Integer>> chestColour;
    public final Supplier<DataComponentType<String>> chestSmeltMode;
    public final Supplier<DataComponentType<ChestContents>> chestContents;
    public final Supplier<DataComponentType<DetectorSettings>> detectorSettings;

    public final Supplier<Block> chest;
    public final Supplier<Block> spawner;
    public final Supplier<Block> detector;
    public final Supplier<Block> advancedDetector;
    public final Supplier<Block> celestial;
    public final Supplier<Item> mobSoulItem;
    public final Supplier<Item> infoTablet;

    public final Supplier<BlockEntityType<DraconiumChestBlockEntity>> chestEntity;
    public final Supplier<BlockEntityType<StabilizedSpawnerBlockEntity>> spawnerEntity;
    public final Supplier<BlockEntityType<EntityDetectorBlockEntity>> detectorEntity;
    public final Supplier<BlockEntityType<CelestialManipulatorBlockEntity>> celestialEntity;
    public final Supplier<MenuType<DraconiumChestMenu>> chestMenu;
    public final Supplier<MenuType<DetectorMenu>> detectorMenu;
    public final Supplier<MenuType<CelestialMenu>> celestialMenu;

    public MachinesContent(Platform platform, DEContent content) {
        // The check runs before anything is registered, so a second construction fails without
        // registering duplicate ids.
        if (instance != null) {
            throw new IllegalStateException("Machines content registered twice");
        }
        instance = this;
        this.content = content;

        mobSoul = component(platform, "mob_soul", Identifier.CODEC, Identifier.STREAM_CODEC);
        // Tiers 0 to 3 line up with the indexes coreTier returns and coreStack accepts.
        spawnerTier = component(platform, "spawner_tier", Codec.intRange(0, 3), ByteBufCodecs.VAR_INT);
        // The colour is a 24-bit value from 0 to 0xFFFFFF; the persistent codec applies when
        // stacks are saved and the stream codec when they are synced to clients.
        chestColour = component(platform, "chest_colour", Codec.intRange(0, 0xFFFFFF), ByteBufCodecs.VAR_INT);
        chestSmeltMode = component(platform, "chest_smelt_mode", Codec.STRING, ByteBufCodecs.STRING_UTF8);
        // Built inline from the value types' own CODEC and STREAM_CODEC, giving the same
        // persistent and synchronized setup that component() produces.
        chestContents = platform.register(Registries.DATA_COMPONENT_TYPE,
            DraconicNext.id("chest_contents"),
            () -> DataComponentType.<ChestContents>builder().persistent(ChestContents.CODEC)
                .networkSynchronized(ChestContents.STREAM_CODEC).build());
        detectorSettings = platform.register(Registries.DATA_COMPONENT_TYPE,
            DraconicNext.id("detector_settings"),
            () -> DataComponentType.<DetectorSettings>builder().persistent(DetectorSettings.CODEC)
                .networkSynchronized(DetectorSettings.STREAM_CODEC).build());

        // Each item factory calls its block supplier's get(), so a block must be registered before
        // the item that wraps it, as it is here.
        chest = block(platform, "draconium_chest", properties -> new DraconiumChestBlock(
            properties.strength(5, 20).sound(SoundType.METAL).noOcclusion()));
        // The chest and spawner have their own item classes, so they are registered directly
        // instead of through blockItem, but they still go into content.items under the same name.
        content.items.put("draconium_chest", platform.register(Registries.ITEM,
            DraconicNext.id("draconium_chest"), () -> new DraconiumChestItem(chest.get(),
                itemProperties("draconium_chest").useBlockDescriptionPrefix())));

        spawner = block(platform, "draconic_spawner", properties -> new StabilizedSpawnerBlock(
            properties.strength(5, 20).noOcclusion()));
        content.items.put("draconic_spawner", platform.register(Registries.ITEM,
            DraconicNext.id("draconic_spawner"), () -> new StabilizedSpawnerItem(spawner.get(),
                itemProperties("draconic_spawner").useBlockDescriptionPrefix())));

        // Both detectors share one block class, with the boolean argument marking the advanced
        // one, and below they also share one block entity type.
        detector = block(platform, "entity_detector", properties -> new EntityDetectorBlock(
            properties.strength(5, 20).noOcclusion(), false));
        blockItem(platform, "entity_detector", detector);
        advancedDetector = block(platform, "entity_detector_advanced", properties -> new EntityDetectorBlock(
            properties.strength(5, 20).noOcclusion(), true));
        blockItem(platform, "entity_detector_advanced", advancedDetector);
        celestial = block(platform, "celestial_manipulator", properties -> new CelestialManipulatorBlock(
            properties.strength(5, 20).noOcclusion()));
        blockItem(platform, "celestial_manipulator", celestial);

        // Kept in a field because soul() builds its stacks from this item.
        mobSoulItem = platform.register(Registries.ITEM, DraconicNext.id("mob_soul"),
            () -> new MobSoulItem(itemProperties("mob_soul")));
        content.items.put("mob_soul", mobSoulItem);
        infoTablet = platform.register(Registries.ITEM, DraconicNext.id("info_tablet"),
            () -> new InfoTabletItem(itemProperties("info_tablet").stacksTo(1).rarity(Rarity.UNCOMMON)));
        content.items.put("info_tablet", infoTablet);

        // Each block entity type lists the blocks it may sit on; the detector type accepts both
        // the basic and the advanced detector block.
        chestEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("draconium_chest"),
            () -> new BlockEntityType<>(DraconiumChestBlockEntity::new, Set.of(chest.get())));
        spawnerEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("draconic_spawner"),
            () -> new BlockEntityType<>(StabilizedSpawnerBlockEntity::new, Set.of(spawner.get())));
        detectorEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("entity_detector"),
            () -> new BlockEntityType<>(EntityDetectorBlockEntity::new,
                Set.of(detector.get(), advancedDetector.get())));
        celestialEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("celestial_manipulator"),
            () -> new BlockEntityType<>(CelestialManipulatorBlockEntity::new, Set.of(celestial.get())));

        // Each menu type is created by the platform from the menu's constructor reference and
        // registered under the same id as its block.
        chestMenu = platform.register(Registries.MENU, DraconicNext.id("draconium_chest"),
            () -> platform.createMenuType(DraconiumChestMenu::new));
        detectorMenu = platform.register(Registries.MENU, DraconicNext.id("entity_detector"),
            () -> platform.createMenuType(DetectorMenu::new));
        celestialMenu = platform.register(Registries.MENU, DraconicNext.id("celestial_manipulator"),
            () -> platform.createMenuType(CelestialMenu::new));

        // Each endpoint ignores the side argument, so the chest, detector and celestial
        // manipulator accept energy through inputEnergy() from every face; the spawner gets no
        // endpoint here.
        EnergyEndpoints.register(chestEntity, (chest, side) -> chest.inputEnergy());
        EnergyEndpoints.register(detectorEntity, (detector, side) -> detector.inputEnergy());
        EnergyEndpoints.register(celestialEntity, (celestial, side) -> celestial.inputEnergy());
        // Registers the server-side handler for the detector filter payload that clients send.
        DEPayloads.serverbound(DetectorFilterPayload.TYPE, DetectorFilterPayload.STREAM_CODEC,
            DetectorFilterPayload::handle);
    }

    /**
     * Throws with the given message if called before the constructor has run.
     */
    public static MachinesContent get() {
        return Objects.requireNonNull(instance, "Machines content is not registered");
    }

    /**
     * Both lookups go through DraconicNext on each call, so they reflect whatever core and config
     * it currently holds; nothing is cached here.
     */
    public static MachineRules rules() {
        return DraconicNext.core().machineRules();
    }

    public static MachinesConfig config() {
        return DraconicNext.config().tweaks().machines();
    }

    /** Hook for opening the info tablet; does nothing until replaced. */
    public static volatile Runnable tabletOpener = () -> {};

    /**
     * Resolves a supplier from the shared DEContent item map, which also holds the core items this
     * class never registers; the name must already be present there.
     */
    public Item item(String name) {
        return content.items.get(name).get();
    }

    /**
     * Maps a core item to its tier index: draconic_core 0, wyvern_core 1, awakened_core 2,
     * chaotic_core 3. An empty stack or any other item gives -1, so a wyvern core stack returns 1.
     */
    public int coreTier(ItemStack stack) {
        if (stack.isEmpty()) {
            return -1;
        }
        String[] cores = {"draconic_core", "wyvern_core", "awakened_core", "chaotic_core"};
        for (int tier = 0; tier < cores.length; tier++) {
            if (stack.is(item(cores[tier]))) {
                return tier;
            }
        }
        return -1;
    }

    /**
     * Inverse of coreTier, with the tier clamped to 0..3, so 5 yields a chaotic core and -1 a
     * draconic core instead of an out-of-bounds index.
     */
    public ItemStack coreStack(int tier) {
        return new ItemStack(item(new String[]{"draconic_core", "wyvern_core", "awakened_core", "chaotic_core"}[Math.clamp(tier, 0, 3)]));
    }

    /**
     * Builds a single mob soul stack whose mob_soul component holds the entity type's registry id.
     */
    public ItemStack soul(EntityType<?> type) {
        ItemStack stack = new ItemStack(mobSoulItem.get());
        stack.set(mobSoul.get(), BuiltInRegistries.ENTITY_TYPE.getKey(type));
        return stack;
    }

    /**
     * Gives the factory fresh properties that already carry the block's resource key, then records
     * the supplier in this class's map and in content.blocks under the same name used for the
     * registry id.
     */
    private Supplier<Block> block(Platform platform, String name, Function<BlockBehaviour.Properties, Block> factory) {
        Supplier<Block> block = platform.register(Registries.BLOCK, DraconicNext.id(name),
            () -> factory.apply(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK,
                DraconicNext.id(name)))));
        blocks.put(name, block);
        content.blocks.put(name, block);
        return block;
    }

    /**
     * Registers a plain BlockItem under the block's name; useBlockDescriptionPrefix makes the item
     * use the block's translation key.
     */
    private void blockItem(Platform platform, String name, Supplier<Block> block) {
        content.items.put(name, platform.register(Registries.ITEM, DraconicNext.id(name), () -> new BlockItem(
            block.get(), itemProperties(name).useBlockDescriptionPrefix())));
    }

    /**
     * Puts the item's resource key on its properties, which the item needs when it is constructed.
     */
    private static Item.Properties itemProperties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DraconicNext.id(name)));
    }

    /**
     * Every component made here is both persistent and network synchronized, so each needs a save
     * codec and a stream codec for the same value type.
     */
    private static <T> Supplier<DataComponentType<T>> component(Platform platform, String name,
                                                                Codec<T> codec,
                                                                StreamCodec<? super RegistryFriendlyByteBuf, T> stream) {
        return platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id(name),
            () -> DataComponentType.<T>builder().persistent(codec).networkSynchronized(stream).build());
    }
}
