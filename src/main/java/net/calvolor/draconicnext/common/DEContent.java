/*
 * Registers the mod's core content with a Platform: blocks, their block items, plain and special
 * items, block entity types, data components, menus, the fusion recipe type and serializer, a
 * particle type, sounds and a loot function. Each registration hands back a Supplier, and the
 * objects behind it are built only when that supplier runs, so lambdas here can look up other
 * entries by name at that later time. Named blocks and items go into insertion-ordered maps keyed
 * by registry path, which the block entity suppliers and the creative tabs read. After its own
 * entries, the constructor passes itself to the feature content classes and then registers two
 * creative tabs that split every collected item by the gear test.
 */
package net.calvolor.draconicnext.common;

import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.calvolor.draconicnext.api.machine.ParticleSettings;
import net.calvolor.draconicnext.common.armor.ArmorContent;
import net.calvolor.draconicnext.common.armor.DraconicArmorItem;
import net.calvolor.draconicnext.common.armor.DraconicBowItem;
import net.calvolor.draconicnext.common.block.CreativeEnergyBlockEntity;
import net.calvolor.draconicnext.common.block.CrystalBlockEntity;
import net.calvolor.draconicnext.common.block.CrystalRelayBlock;
import net.calvolor.draconicnext.common.block.DisenchanterBlock;
import net.calvolor.draconicnext.common.block.DisenchanterBlockEntity;
import net.calvolor.draconicnext.common.block.DislocatorPedestalBlock;
import net.calvolor.draconicnext.common.block.DislocatorPedestalBlockEntity;
import net.calvolor.draconicnext.common.block.DraconiumOreBlock;
import net.calvolor.draconicnext.common.block.EnergyCoreBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyCorePartBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlock;
import net.calvolor.draconicnext.common.block.EnergyInfuserBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyPylonBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyStabilizerBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyStructureBlock;
import net.calvolor.draconicnext.common.block.FlowGateBlock;
import net.calvolor.draconicnext.common.block.FlowGateBlockEntity;
import net.calvolor.draconicnext.common.block.FusionBlock;
import net.calvolor.draconicnext.common.block.FusionCoreBlockEntity;
import net.calvolor.draconicnext.common.block.FusionInjectorBlockEntity;
import net.calvolor.draconicnext.common.block.GeneratorBlock;
import net.calvolor.draconicnext.common.block.GeneratorBlockEntity;
import net.calvolor.draconicnext.common.block.GrinderBlock;
import net.calvolor.draconicnext.common.block.GrinderBlockEntity;
import net.calvolor.draconicnext.common.block.ParticleGeneratorBlock;
import net.calvolor.draconicnext.common.block.ParticleGeneratorBlockEntity;
import net.calvolor.draconicnext.common.block.PotentiometerBlock;
import net.calvolor.draconicnext.common.block.PylonLensBlock;
import net.calvolor.draconicnext.common.block.RainSensorBlock;
import net.calvolor.draconicnext.common.guardian.GuardianContent;
import net.calvolor.draconicnext.common.item.CapacitorItem;
import net.calvolor.draconicnext.common.item.CreativeVariants;
import net.calvolor.draconicnext.common.item.CrystalBinderItem;
import net.calvolor.draconicnext.common.item.DislocatorDestination;
import net.calvolor.draconicnext.common.item.DislocatorItem;
import net.calvolor.draconicnext.common.item.FlowSettings;
import net.calvolor.draconicnext.common.item.MagnetItem;
import net.calvolor.draconicnext.common.item.PortableEnergyData;
import net.calvolor.draconicnext.common.loot.DraconiumDustFunction;
import net.calvolor.draconicnext.common.machines.MachinesContent;
import net.calvolor.draconicnext.common.menu.MachineMenu;
import net.calvolor.draconicnext.common.menu.ParticleMenu;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;
import net.calvolor.draconicnext.common.particle.ParticleSettingsCodec;
import net.calvolor.draconicnext.common.platform.Platform;
import net.calvolor.draconicnext.common.reactor.ReactorContent;
import net.calvolor.draconicnext.common.recipe.FusionRecipe;
import net.calvolor.draconicnext.common.tools.CreativeExchangerItem;
import net.calvolor.draconicnext.common.tools.ToolItem;
import net.calvolor.draconicnext.common.tools.ToolUpgradeItem;
import net.calvolor.draconicnext.common.tools.ToolsContent;
import net.calvolor.draconicnext.common.transport.TransportContent;
import net.calvolor.draconicnext.common.wireless.WirelessContent;
import net.calvolor.draconicnext.common.world.WorldContent;

/**
 * Each field holds a Supplier from Platform.register, so callers reach the registered object by
 * calling get rather than through the field itself.
 */
public final class DEContent {

    /**
     * Each track yields two registrations in the constructor: "goliath", for example, gives the
     * sound guardian_goliath and the music disc item record_guardian_goliath.
     */
    public static final List<String> GUARDIAN_TRACKS = List.of("incantation", "eyes_in_the_void", "goliath", "unraveling", "balefire");

    /**
     * One menu type per MachineMenu.Kind, keyed by the enum constant, so lookups cannot collide
     * and iteration follows declaration order.
     */
    public final Map<MachineMenu.Kind, Supplier<MenuType<MachineMenu>>> menus = new EnumMap<>(MachineMenu.Kind.class);

    /**
     * Keyed by the same path passed to DraconicNext.id; block entity suppliers below find their
     * blocks here by exact key or by key prefix, so renaming a key means renaming those lookups as
     * well.
     */
    public final Map<String, Supplier<Block>> blocks = new LinkedHashMap<>();

    /**
     * Insertion order is kept because both creative tabs stream these values, so an item's
     * position in its tab follows the order it was put here; block items share their block's key.
     */
    public final Map<String, Supplier<Item>> items = new LinkedHashMap<>();

    /**
     * A single type shared by every relay_crystal_ and direct_crystal_ block, four tiers of each.
     */
    public final Supplier<BlockEntityType<CrystalBlockEntity>> relayEntity;

    public final Supplier<DataComponentType<GlobalPos>> binderTarget;

    public final Supplier<DataComponentType<PortableEnergyData>> portableEnergy;

    public final Supplier<RecipeType<FusionRecipe>> fusionType;

    public final Supplier<RecipeSerializer<FusionRecipe>> fusionSerializer;

    public final Supplier<BlockEntityType<FusionCoreBlockEntity>> fusionCoreEntity;

    public final Supplier<BlockEntityType<FusionInjectorBlockEntity>> fusionInjectorEntity;

    public final Supplier<BlockEntityType<GeneratorBlockEntity>> generatorEntity;

    public final Supplier<BlockEntityType<GrinderBlockEntity>> grinderEntity;

    public final Supplier<BlockEntityType<FlowGateBlockEntity>> flowGateEntity;

    public final Supplier<DataComponentType<FlowSettings>> flowSettings;

    public final Supplier<BlockEntityType<EnergyInfuserBlockEntity>> infuserEntity;

    public final Supplier<BlockEntityType<EnergyCoreBlockEntity>> energyCoreEntity;

    public final Supplier<BlockEntityType<EnergyStabilizerBlockEntity>> stabilizerEntity;

    public final Supplier<BlockEntityType<EnergyPylonBlockEntity>> pylonEntity;

    public final Supplier<BlockEntityType<EnergyCorePartBlockEntity>> energyPartEntity;

    public final Supplier<BlockEntityType<CreativeEnergyBlockEntity>> creativeEnergyEntity;

    public final Supplier<CustomParticleOptions.Type> customParticle;

    public final Supplier<BlockEntityType<ParticleGeneratorBlockEntity>> particleGeneratorEntity;

    public final Supplier<MenuType<ParticleMenu>> particleMenu;

    public final Supplier<DataComponentType<ParticleSettings>> particleSettings;

    public final Supplier<DataComponentType<DislocatorDestination>> dislocatorDestination;

    public final Supplier<DataComponentType<Boolean>> magnetEnabled;

    public final Supplier<SoundEvent> portalSound;

    public final Supplier<BlockEntityType<DislocatorPedestalBlockEntity>> pedestalEntity;

    public final Supplier<BlockEntityType<DisenchanterBlockEntity>> disenchanterEntity;

    /**
     * Set from its sub-content constructor near the end of this constructor, after every
     * non-sub-content field above has been assigned.
     */
    public final ReactorContent reactor;

    public final WorldContent world;

    public final TransportContent transport;

    /**
     * Steps run in a fixed order because later suppliers read map entries and fields filled
     * earlier; those reads happen when each supplier runs, so the entry must be in the map by
     * then, not just registered somewhere.
     */
    public DEContent(Platform platform) {
        // Each data component here gets a persistent codec, so the value is saved with the stack,
        // and a stream codec, so it is synced to clients.
        this.flowSettings = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("flow_settings"), () -> DataComponentType.<FlowSettings>builder().persistent(FlowSettings.CODEC).networkSynchronized(FlowSettings.STREAM_CODEC).build());
        for (String name : new String[]{"flux_gate", "fluid_gate"}) {
            // The boolean flag is true only for fluid_gate; the flux gate gets false.
            Supplier<Block> block = platform.register(Registries.BLOCK, DraconicNext.id(name), () -> new FlowGateBlock(blockProperties(name).strength(5.0F, 20.0F).noOcclusion(), name.equals("fluid_gate")));
            this.blocks.put(name, block);
            this.blockItem(platform, name, block);
        }
        // Both gate blocks share this one type; the map lookups run inside the supplier, after the
        // loop above has filled both keys.
        this.flowGateEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("flow_gate"), () -> new BlockEntityType<>(FlowGateBlockEntity::new, Set.of(this.blocks.get("flux_gate").get(), this.blocks.get("fluid_gate").get())));
        this.portalSound = platform.register(Registries.SOUND_EVENT, DraconicNext.id("portal"), () -> SoundEvent.createVariableRangeEvent(DraconicNext.id("portal")));
        for (String track : GUARDIAN_TRACKS) {
            String sound = "guardian_" + track;
            String item = "record_" + sound;
            // No handle is kept for these sounds; they are reached only through their registry id,
            // which the disc below reuses.
            platform.register(Registries.SOUND_EVENT, DraconicNext.id(sound), () -> SoundEvent.createVariableRangeEvent(DraconicNext.id(sound)));
            // The disc plays the jukebox song whose key has the same id as the sound; only a
            // ResourceKey is built here, so it resolves against the jukebox song registry when
            // used.
            this.items.put(item, platform.register(Registries.ITEM, DraconicNext.id(item), () -> new Item(itemProperties(item).stacksTo(1).rarity(Rarity.RARE).jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG, DraconicNext.id(sound))))));
        }
        this.dislocatorDestination = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("dislocator_destination"), () -> DataComponentType.<DislocatorDestination>builder().persistent(DislocatorDestination.CODEC).networkSynchronized(DislocatorDestination.STREAM_CODEC).build());
        this.magnetEnabled = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("magnet_enabled"), () -> DataComponentType.<Boolean>builder().persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build());
        this.customParticle = platform.register(Registries.PARTICLE_TYPE, DraconicNext.id("custom"), CustomParticleOptions.Type::new);
        this.particleMenu = platform.register(Registries.MENU, DraconicNext.id("particle_generator"), () -> platform.createMenuType(ParticleMenu::new));
        this.particleSettings = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("particle_settings"), () -> DataComponentType.<ParticleSettings>builder().persistent(ParticleSettingsCodec.CODEC).networkSynchronized(ParticleSettingsCodec.STREAM_CODEC).build());
        // The lambda captures kind, so each registered menu type builds a MachineMenu of its own
        // kind under the id kind.id.
        for (MachineMenu.Kind kind : MachineMenu.Kind.values()) this.menus.put(kind, platform.register(Registries.MENU, DraconicNext.id(kind.id), () -> platform.createMenuType((id, inventory) -> new MachineMenu(kind, id, inventory))));
        // Only the codec is registered; no handle is kept because the loot function type is
        // reached through the registry.
        platform.register(Registries.LOOT_FUNCTION_TYPE, DraconicNext.id("draconium_dust"), () -> DraconiumDustFunction.CODEC);
        // Only toString is overridden, so this recipe type reports itself as draconicnext:fusion.
        this.fusionType = platform.register(Registries.RECIPE_TYPE, DraconicNext.id("fusion"), () -> new RecipeType<>() {
            @Override public String toString() { return "draconicnext:fusion"; }
        });
        // Pairs the codec used for data-driven recipe definitions with the stream codec used to
        // send recipes over the network.
        this.fusionSerializer = platform.register(Registries.RECIPE_SERIALIZER, DraconicNext.id("fusion"), () -> new RecipeSerializer<>(FusionRecipe.CODEC, FusionRecipe.STREAM_CODEC));
        this.binderTarget = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("binder_target"), () -> DataComponentType.<GlobalPos>builder().persistent(GlobalPos.CODEC).networkSynchronized(GlobalPos.STREAM_CODEC).build());
        // ignoreSwapAnimation keeps changes to stored energy from replaying the held-item swap
        // animation each time the value updates.
        this.portableEnergy = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("portable_energy"), () -> DataComponentType.<PortableEnergyData>builder().persistent(PortableEnergyData.CODEC).networkSynchronized(PortableEnergyData.STREAM_CODEC).ignoreSwapAnimation().build());
        // Tiers 0, 1 and 2 map to wyvern_capacitor, draconic_capacitor and creative_capacitor;
        // itemTier is a per-iteration copy because the lambda cannot capture the changing loop
        // variable.
        for (int tier = 0; tier < 3; tier++) {
            int itemTier = tier;
            String name = new String[]{"wyvern", "draconic", "creative"}[tier] + "_capacitor";
            // Every capacitor starts with the PortableEnergyData.EMPTY component; portableEnergy
            // is read inside the supplier, and it is assigned just above.
            this.items.put(name, platform.register(Registries.ITEM, DraconicNext.id(name), () -> new CapacitorItem(itemProperties(name).stacksTo(1).component(this.portableEnergy.get(), PortableEnergyData.EMPTY), itemTier)));
        }
        // Items with no behaviour of their own, each a bare Item under its own name.
        for (String name : new String[]{"draconium_dust", "draconium_ingot", "draconic_ingot", "draconic_core", "wyvern_core", "awakened_core", "chaotic_core", "wyvern_energy_core", "draconic_energy_core", "dragon_heart", "draconium_nugget", "awakened_nugget"}) {
            this.items.put(name, platform.register(Registries.ITEM, DraconicNext.id(name), () -> new Item(itemProperties(name))));
        }
        // Durability 32, repairable with draconium_ingot; the ingot is looked up in items inside
        // the supplier, so this must stay after the loop that puts that key.
        this.items.put("dislocator", platform.register(Registries.ITEM, DraconicNext.id("dislocator"), () -> new DislocatorItem(itemProperties("dislocator").durability(32).repairable(this.items.get("draconium_ingot").get()))));
        for (String name : new String[]{"magnet_basic", "magnet_advanced"}) {
            // Magnets start with the enabled component set to false; the advanced flag is true
            // only for magnet_advanced.
            this.items.put(name, platform.register(Registries.ITEM, DraconicNext.id(name), () -> new MagnetItem(itemProperties(name).stacksTo(1).component(this.magnetEnabled.get(), false), name.equals("magnet_advanced"))));
        }
        for (String name : new String[]{"draconium_block", "charged_draconium_block", "draconic_block", "infused_obsidian"}) {
            // infused_obsidian gets hardness 100 and the other three hardness 10; all four share
            // explosion resistance 2000 and metal sounds.
            Supplier<Block> block = platform.register(Registries.BLOCK, DraconicNext.id(name), () -> new Block(blockProperties(name).strength(name.equals("infused_obsidian") ? 100.0F : 10.0F, 2000.0F).sound(SoundType.METAL)));
            this.blocks.put(name, block);
            this.blockItem(platform, name, block);
        }
        for (String name : new String[]{"draconium_ore", "nether_draconium_ore", "end_draconium_ore"}) {
            // Hardness 10 and resistance 20; drops need the correct tool.
            Supplier<Block> block = platform.register(Registries.BLOCK, DraconicNext.id(name), () -> new DraconiumOreBlock(blockProperties(name).strength(10.0F, 20.0F).requiresCorrectToolForDrops()));
            this.blocks.put(name, block);
            this.blockItem(platform, name, block);
        }
        // Tier index picks the suffix: 0 gives relay_crystal_basic and 3 gives
        // relay_crystal_chaotic, and the same index is passed to the block as its tier.
        for (int tier = 0; tier < 4; tier++) {
            int crystalTier = tier;
            String name = "relay_crystal_" + new String[]{"basic", "wyvern", "draconic", "chaotic"}[tier];
            Supplier<Block> block = platform.register(Registries.BLOCK, DraconicNext.id(name), () -> new CrystalRelayBlock(blockProperties(name).strength(5.0F, 20.0F).noOcclusion(), crystalTier));
            this.blocks.put(name, block);
            this.blockItem(platform, name, block);
        }
        for (int tier = 0; tier < 4; tier++) {
            int crystalTier = tier;
            String name = "direct_crystal_" + new String[]{"basic", "wyvern", "draconic", "chaotic"}[tier];
            // Same class, names and tier mapping as the relay crystals, with an extra true
            // argument that marks the direct variant.
            Supplier<Block> block = platform.register(Registries.BLOCK, DraconicNext.id(name), () -> new CrystalRelayBlock(blockProperties(name).strength(5.0F, 20.0F).noOcclusion(), crystalTier, true));
            this.blocks.put(name, block);
            this.blockItem(platform, name, block);
        }
        // The prefix filter runs when the supplier runs and collects every block key starting with
        // either prefix, eight in this constructor, so any later block given one of these prefixes
        // is also bound to this type.
        this.relayEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("relay_crystal"), () -> new BlockEntityType<>(CrystalBlockEntity::new, this.blocks.entrySet().stream().filter(e -> e.getKey().startsWith("relay_crystal_") || e.getKey().startsWith("direct_crystal_")).map(e -> e.getValue().get()).collect(Collectors.toSet())));
        this.items.put("crystal_binder", platform.register(Registries.ITEM, DraconicNext.id("crystal_binder"), () -> new CrystalBinderItem(itemProperties("crystal_binder").stacksTo(1))));
        // Starting at -1 adds one extra pass: -1 gives fusion_crafting_core, and 0 to 3 give the
        // four injector tiers; FusionBlock receives -1 for the core.
        for (int tier = -1; tier < 4; tier++) {
            int machineTier = tier;
            String name = tier < 0 ? "fusion_crafting_core" : "fusion_crafting_injector_" + new String[]{"basic", "wyvern", "draconic", "chaotic"}[tier];
            Supplier<Block> block = platform.register(Registries.BLOCK, DraconicNext.id(name), () -> new FusionBlock(blockProperties(name).strength(5.0F, 20.0F), machineTier));
            this.blocks.put(name, block);
            this.blockItem(platform, name, block);
        }
        // The core has its own type, while the next type collects all four injector tiers by key
        // prefix.
        this.fusionCoreEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("fusion_crafting_core"), () -> new BlockEntityType<>(FusionCoreBlockEntity::new, Set.of(this.blocks.get("fusion_crafting_core").get())));
        this.fusionInjectorEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("fusion_crafting_injector"), () -> new BlockEntityType<>(FusionInjectorBlockEntity::new, this.blocks.entrySet().stream().filter(e -> e.getKey().startsWith("fusion_crafting_injector_")).map(e -> e.getValue().get()).collect(Collectors.toSet())));
        // Kept in a local so the same supplier feeds the block map, its item and its block entity
        // type without a map lookup.
        Supplier<Block> disenchanter = platform.register(Registries.BLOCK, DraconicNext.id("diss_enchanter"), () -> new DisenchanterBlock(blockProperties("diss_enchanter").strength(5.0F, 20.0F)));
        this.blocks.put("diss_enchanter", disenchanter);
        this.blockItem(platform, "diss_enchanter", disenchanter);
        this.disenchanterEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("diss_enchanter"), () -> new BlockEntityType<>(DisenchanterBlockEntity::new, Set.of(disenchanter.get())));
        // Generator is registered before grinder, but it is put into the maps after it, so in both
        // maps grinder comes first and the tab lists its item first.
        Supplier<Block> generator = platform.register(Registries.BLOCK, DraconicNext.id("generator"), () -> new GeneratorBlock(blockProperties("generator").strength(5.0F, 20.0F)));
        Supplier<Block> grinder = platform.register(Registries.BLOCK, DraconicNext.id("grinder"), () -> new GrinderBlock(blockProperties("grinder").strength(5.0F, 20.0F)));
        this.blocks.put("grinder", grinder);
        this.blockItem(platform, "grinder", grinder);
        this.grinderEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("grinder"), () -> new BlockEntityType<>(GrinderBlockEntity::new, Set.of(grinder.get())));
        this.blocks.put("generator", generator);
        this.blockItem(platform, "generator", generator);
        this.generatorEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("generator"), () -> new BlockEntityType<>(GeneratorBlockEntity::new, Set.of(generator.get())));
        Supplier<Block> infuser = platform.register(Registries.BLOCK, DraconicNext.id("energy_infuser"), () -> new EnergyInfuserBlock(blockProperties("energy_infuser").strength(5.0F, 20.0F)));
        this.blocks.put("energy_infuser", infuser);
        this.blockItem(platform, "energy_infuser", infuser);
        this.infuserEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("energy_infuser"), () -> new BlockEntityType<>(EnergyInfuserBlockEntity::new, Set.of(infuser.get())));
        // strength with one argument sets hardness and explosion resistance both to 2; with
        // noCollision, entities pass through the block.
        Supplier<Block> potentiometer = platform.register(Registries.BLOCK, DraconicNext.id("potentiometer"), () -> new PotentiometerBlock(blockProperties("potentiometer").strength(2.0F).noOcclusion().noCollision()));
        this.blocks.put("potentiometer", potentiometer);
        this.blockItem(platform, "potentiometer", potentiometer);
        // Same strength as the potentiometer but keeps its collision box.
        Supplier<Block> rainSensor = platform.register(Registries.BLOCK, DraconicNext.id("rain_sensor"), () -> new RainSensorBlock(blockProperties("rain_sensor").strength(2.0F).noOcclusion()));
        this.blocks.put("rain_sensor", rainSensor);
        this.blockItem(platform, "rain_sensor", rainSensor);
        // The switch expression has no default, so adding a Kind constant without a name here
        // stops compilation instead of registering an unnamed block.
        for (EnergyStructureBlock.Kind kind : EnergyStructureBlock.Kind.values()) {
            String name = switch (kind) {
                case CORE -> "energy_storage_core";
                case STABILIZER -> "energy_core_stabilizer";
                case PYLON -> "energy_pylon";
                case PART -> "energy_core_part";
                case CREATIVE -> "creative_rf_source";
            };
            Supplier<Block> block = platform.register(Registries.BLOCK, DraconicNext.id(name), () -> new EnergyStructureBlock(blockProperties(name).strength(5.0F, 20.0F).noOcclusion(), kind));
            this.blocks.put(name, block);
            // Core parts are placed by the structure itself and get no item
            if (kind != EnergyStructureBlock.Kind.PART) this.blockItem(platform, name, block);
        }
        // Starts from a full copy of glass properties and swaps in stone sounds, so it sets its id
        // directly instead of using blockProperties; no blockItem call follows, so this block has
        // no entry in items and shows in neither tab.
        Supplier<Block> pylonLens = platform.register(Registries.BLOCK, DraconicNext.id("energy_pylon_lens"), () -> new PylonLensBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS).sound(SoundType.STONE).setId(ResourceKey.create(Registries.BLOCK, DraconicNext.id("energy_pylon_lens")))));
        this.blocks.put("energy_pylon_lens", pylonLens);
        // These five types look blocks up by the names chosen in the switch above, so the strings
        // must match exactly.
        this.energyCoreEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("energy_storage_core"), () -> new BlockEntityType<>(EnergyCoreBlockEntity::new, Set.of(this.blocks.get("energy_storage_core").get())));
        this.stabilizerEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("energy_core_stabilizer"), () -> new BlockEntityType<>(EnergyStabilizerBlockEntity::new, Set.of(this.blocks.get("energy_core_stabilizer").get())));
        this.pylonEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("energy_pylon"), () -> new BlockEntityType<>(EnergyPylonBlockEntity::new, Set.of(this.blocks.get("energy_pylon").get())));
        this.energyPartEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("energy_core_part"), () -> new BlockEntityType<>(EnergyCorePartBlockEntity::new, Set.of(this.blocks.get("energy_core_part").get())));
        this.creativeEnergyEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("creative_rf_source"), () -> new BlockEntityType<>(CreativeEnergyBlockEntity::new, Set.of(this.blocks.get("creative_rf_source").get())));
        Supplier<Block> particleGenerator = platform.register(Registries.BLOCK, DraconicNext.id("particle_generator"), () -> new ParticleGeneratorBlock(blockProperties("particle_generator").strength(5.0F, 20.0F).noOcclusion()));
        this.blocks.put("particle_generator", particleGenerator);
        this.blockItem(platform, "particle_generator", particleGenerator);
        this.particleGeneratorEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("particle_generator"), () -> new BlockEntityType<>(ParticleGeneratorBlockEntity::new, Set.of(particleGenerator.get())));
        // A plain Block with no subclass, distinguished only by its id.
        Supplier<Block> inhibitor = platform.register(Registries.BLOCK, DraconicNext.id("item_dislocation_inhibitor"), () -> new Block(blockProperties("item_dislocation_inhibitor").strength(5.0F, 20.0F)));
        this.blocks.put("item_dislocation_inhibitor", inhibitor);
        this.blockItem(platform, "item_dislocation_inhibitor", inhibitor);
        Supplier<Block> pedestal = platform.register(Registries.BLOCK, DraconicNext.id("dislocator_pedestal"), () -> new DislocatorPedestalBlock(blockProperties("dislocator_pedestal").strength(5.0F, 20.0F).noOcclusion()));
        this.blocks.put("dislocator_pedestal", pedestal);
        this.blockItem(platform, "dislocator_pedestal", pedestal);
        this.pedestalEntity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("dislocator_pedestal"), () -> new BlockEntityType<>(DislocatorPedestalBlockEntity::new, Set.of(pedestal.get())));
        // Each content class receives this after every non-sub-content field has been assigned,
        // while reactor, world and transport stay null until their own constructor returns, so
        // content built before ReactorContent, WorldContent or TransportContent sees the matching
        // field unset.
        new ToolsContent(platform, this);
        new ArmorContent(platform, this);
        this.reactor = new ReactorContent(platform, this);
        new WirelessContent(platform, this);
        this.world = new WorldContent(platform, this);
        this.transport = new TransportContent(platform, this);
        new MachinesContent(platform, this);
        new GuardianContent(platform, this);
        // Gear tab icon: the second creative variant of the staff, or the first if there is only one
        platform.registerCreativeTab(DraconicNext.id("gear"), Component.translatable("itemGroup.draconicnext.gear"), () -> CreativeVariants.of(this.items.get("draconic_staff_of_power").get()).get(Math.min(1, CreativeVariants.of(this.items.get("draconic_staff_of_power").get()).size() - 1)), accept -> this.items.values().stream().map(Supplier::get).filter(DEContent::gear).forEach(item -> CreativeVariants.of(item).forEach(accept)));
        // Uses the negation of the same test, so each item in items lands in exactly one of the
        // two tabs; the icon is a chaotic_core stack.
        platform.registerCreativeTab(DraconicNext.id("blocks_and_items"), Component.translatable("itemGroup.draconicnext.blocks_and_items"), () -> new ItemStack(this.items.get("chaotic_core").get()), accept -> this.items.values().stream().map(Supplier::get).filter(item -> !gear(item)).forEach(item -> CreativeVariants.of(item).forEach(accept)));
    }

    /**
     * An instanceof check, so subclasses of any of these five types also count as gear and go to
     * the gear tab.
     */
    static boolean gear(Item item) {
        return item instanceof ToolItem
                || item instanceof ToolUpgradeItem
                || item instanceof CreativeExchangerItem
                || item instanceof DraconicBowItem
                || item instanceof DraconicArmorItem;
    }

    /**
     * The item is registered under the same id as its block and put in items under the same key;
     * the block supplier is read only when the item is built, and useBlockDescriptionPrefix gives
     * the item the block's description id.
     */
    private void blockItem(Platform platform, String name, Supplier<Block> block) {
        this.items.put(name, platform.register(Registries.ITEM, DraconicNext.id(name), () -> new BlockItem(block.get(), itemProperties(name).useBlockDescriptionPrefix())));
    }

    /**
     * Sets the item's registry key from the same name used at registration, so properties and
     * registry entry share one id; callers chain further settings onto the result.
     */
    private static Item.Properties itemProperties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DraconicNext.id(name)));
    }

    /**
     * Starts from default block properties with the registry key already set; callers add
     * strength, sounds and other settings.
     */
    private static BlockBehaviour.Properties blockProperties(String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, DraconicNext.id(name)));
    }
}
