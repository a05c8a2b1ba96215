/*
 * Registers the tools content through the platform abstraction. This covers six data component
 * types for per-stack tool state, one item per TOOLS entry, one upgrade key item per ToolUpgrade,
 * a creative exchanger, the arrow shockwave entity type, three junk filter menu types and a
 * serverbound tool action payload. The constructor may run only once, and it stores itself as the
 * instance that get returns. Each registration yields a Supplier kept in a public field, and item
 * suppliers are also added to content.items under their ids.
 */
package net.calvolor.draconicnext.common.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.calvolor.draconicnext.api.tools.ToolStats;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.item.PortableEnergyData;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.platform.Platform;

public final class ToolsContent {
    /**
     * Insertion order sets the order in which tools are registered. Every key must be an id that
     * ToolStatsConfig.stats accepts, or building that item throws.
     */
    public static final Map<String, String> TOOLS = toolNames();
    private static ToolsContent instance;

    /**
     * Throws NullPointerException with this message until the constructor has run.
     */
    public static ToolsContent get() { return Objects.requireNonNull(instance, "Draconic Next tools are not initialized"); }
    /**
     * These fields hold the suppliers returned by platform.register, not the registered objects
     * themselves.
     */
    public final Supplier<DataComponentType<ToolData.Upgrades>> upgrades;
    public final Supplier<DataComponentType<ToolData.Config>> config;
    public final Supplier<DataComponentType<ItemEnchantments>> disabledEnchantments;
    public final Supplier<DataComponentType<ItemContainerContents>> junkFilter;
    public final Supplier<DataComponentType<BlockState>> exchangerBlock;
    public final Supplier<DataComponentType<Unit>> lungeAwakened;
    public final Map<String, Supplier<Item>> tools = new LinkedHashMap<>();
    public final Map<ToolUpgrade, Supplier<Item>> upgradeKeys = new EnumMap<>(ToolUpgrade.class);
    public final Supplier<Item> creativeExchanger;
    /**
     * Index 0 holds the one-row menu type and index 2 the three-row one.
     */
    public final List<Supplier<MenuType<JunkFilterMenu>>> junkFilterMenus = new ArrayList<>();
    public final Supplier<EntityType<ArrowShockwave>> arrowShockwave;

    public ToolsContent(Platform platform, DEContent content) {
        // The instance is stored before anything is registered. A second construction throws
        // instead of replacing it.
        if (instance != null) throw new IllegalStateException("Tools registered twice");
        instance = this;
        upgrades = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("tool_upgrades"),
                () -> DataComponentType.<ToolData.Upgrades>builder().persistent(ToolData.Upgrades.CODEC)
                        .networkSynchronized(ToolData.Upgrades.STREAM_CODEC).build());
        config = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("tool_config"),
                () -> DataComponentType.<ToolData.Config>builder().persistent(ToolData.Config.CODEC)
                        .networkSynchronized(ToolData.Config.STREAM_CODEC).build());
        disabledEnchantments = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("disabled_enchantments"),
                () -> DataComponentType.<ItemEnchantments>builder().persistent(ItemEnchantments.CODEC)
                        .networkSynchronized(ItemEnchantments.STREAM_CODEC).build());
        junkFilter = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("junk_filter"),
                () -> DataComponentType.<ItemContainerContents>builder().persistent(ItemContainerContents.CODEC)
                        .networkSynchronized(ItemContainerContents.STREAM_CODEC).build());
        // Saved with the full BlockState codec but synced over the network as the block state's
        // numeric registry id.
        exchangerBlock = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("exchanger_block"),
                () -> DataComponentType.<BlockState>builder().persistent(BlockState.CODEC)
                        .networkSynchronized(ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY)).build());
        // Unit carries no data, so this component only marks presence.
        lungeAwakened = platform.register(Registries.DATA_COMPONENT_TYPE, DraconicNext.id("lunge_awakened"),
                () -> DataComponentType.<Unit>builder().persistent(Unit.CODEC)
                        .networkSynchronized(StreamCodec.unit(Unit.INSTANCE)).build());
        for (String id : TOOLS.keySet()) {
            Supplier<Item> registration = platform.register(Registries.ITEM, DraconicNext.id(id), () -> {
                // Stats are read from the current configuration when this factory runs. The same
                // ToolStats supply the tier for enchantability and the base attributes.
                ToolStats stats = DraconicNext.config().toolStats().stats(id);
                // Every tool stacks to 1, resists fire and starts with an empty portable energy
                // component.
                Item.Properties properties = properties(id).stacksTo(1).fireResistant()
                        .component(content.portableEnergy.get(), PortableEnergyData.EMPTY)
                        .enchantable(DraconicNext.core().toolRules().enchantability(stats.tier()))
                        .attributes(ToolItem.attributes(stats, 0, false));
                // Spears pass their properties and tier through DraconicSpearItem.spear, and the
                // mace adds epic rarity. Every other type becomes a plain ToolItem.
                return switch (stats.type()) {
                    case SPEAR -> new DraconicSpearItem(DraconicSpearItem.spear(properties,
                            stats.tier()), id);
                    case MACE -> new DraconicMaceItem(properties.rarity(Rarity.EPIC), id);
                    default -> new ToolItem(properties, id);
                };
            });
            // The same supplier is stored in both maps under the tool id.
            tools.put(id, registration);
            content.items.put(id, registration);
        }
        for (var definition : ToolUpgrade.values()) {
            // For example, an upgrade whose id() is x is registered as tool_upgrade_x.
            String id = "tool_upgrade_" + definition.id();
            Supplier<Item> registration = platform.register(Registries.ITEM, DraconicNext.id(id),
                    () -> new ToolUpgradeItem(properties(id), definition));
            upgradeKeys.put(definition, registration);
            content.items.put(id, registration);
        }
        creativeExchanger = platform.register(Registries.ITEM, DraconicNext.id("creative_exchanger"),
                () -> new CreativeExchangerItem(properties("creative_exchanger").stacksTo(1)));
        content.items.put("creative_exchanger", creativeExchanger);
        ResourceKey<EntityType<?>> shockwaveKey = ResourceKey.create(Registries.ENTITY_TYPE,
                DraconicNext.id("arrow_shockwave"));
        // Builds a tiny, fire-immune MISC entity with no loot table, not saved with the world and
        // not summonable by command, and sets its update interval to the largest int.
        arrowShockwave = platform.register(Registries.ENTITY_TYPE, shockwaveKey.identifier(),
                () -> EntityType.Builder.of(ArrowShockwave::new, MobCategory.MISC).noLootTable().noSave().noSummon()
                        .fireImmune().sized(0.1F, 0.1F).clientTrackingRange(16)
                        .updateInterval(Integer.MAX_VALUE).build(shockwaveKey));
        // One junk filter menu type per row count (1 to 3)
        for (int rows = 1; rows <= 3; rows++) {
            // Copied into an effectively final local, because the lambda cannot capture the loop
            // variable rows, which changes.
            int size = rows;
            junkFilterMenus.add(platform.register(Registries.MENU, DraconicNext.id("junk_filter_" + rows),
                    () -> platform.createMenuType((id, inventory) -> new JunkFilterMenu(id, inventory, size))));
        }
        DEPayloads.serverbound(ToolActionPayload.TYPE, ToolActionPayload.STREAM_CODEC, ToolActionPayload::handle);
    }

    private static Item.Properties properties(String id) {
        // Gives each Properties the item registry key for the same id the item is registered
        // under. Every item in this class is built from this.
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, DraconicNext.id(id)));
    }

    /** Tool registry ids mapped to their alternate full names. */
    private static Map<String, String> toolNames() {
        // Keys are the registry ids used throughout. Values are alternate full names, with pick
        // expanded to pickaxe for the two pickaxes and every other entry identical to its key.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("wyvern_pick", "wyvern_pickaxe");
        map.put("wyvern_shovel", "wyvern_shovel");
        map.put("wyvern_axe", "wyvern_axe");
        map.put("wyvern_sword", "wyvern_sword");
        map.put("draconic_pick", "draconic_pickaxe");
        map.put("draconic_shovel", "draconic_shovel");
        map.put("draconic_axe", "draconic_axe");
        map.put("draconic_hoe", "draconic_hoe");
        map.put("draconic_sword", "draconic_sword");
        map.put("draconic_staff_of_power", "draconic_staff_of_power");
        map.put("wyvern_spear", "wyvern_spear");
        map.put("draconic_spear", "draconic_spear");
        map.put("draconic_mace", "draconic_mace");
        return Collections.unmodifiableMap(map);
    }

}
