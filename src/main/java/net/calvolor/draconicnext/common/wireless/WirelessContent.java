/*
 * Registers the four wireless crystal tiers, each as a block plus a block item, along with one
 * block entity type shared by all tiers and the crystal menu type. It also routes clientbound flow
 * payloads to the crystal screen. Every registration goes through the platform as a supplier. The
 * constructor stores itself as a process-wide instance that `get()` hands out, and constructing it
 * a second time throws.
 */
package net.calvolor.draconicnext.common.wireless;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.platform.Platform;
import net.calvolor.draconicnext.common.wireless.client.CrystalScreen;

/** Registers the wireless crystal blocks, their items, the block entity type and the crystal menu. */
public final class WirelessContent {
    /**
     * Array index is the tier number passed to `WirelessCrystalBlock`, which only accepts 0..3.
     * The entry also forms the registry name, so index 1 becomes `wireless_crystal_wyvern`.
     */
    public static final String[] TIERS = {"basic", "wyvern", "draconic", "chaotic"};
    private static WirelessContent instance;
    /**
     * Insertion order follows `TIERS`, and the same suppliers are also added to `content.blocks`.
     */
    public final Map<String, Supplier<Block>> blocks = new LinkedHashMap<>();
    public final Supplier<BlockEntityType<WirelessCrystalBlockEntity>> entity;
    public final Supplier<MenuType<CrystalMenu>> menu;

    public WirelessContent(Platform platform, DEContent content) {
        if (instance != null) {
            throw new IllegalStateException("Wireless content registered twice");
        }
        // Set before any registration, so block entities and tickers created later can reach this
        // instance through `get()`.
        instance = this;
        for (int tier = 0; tier < TIERS.length; tier++) {
            // The block factory lambda needs an effectively final copy of the loop counter.
            final int crystalTier = tier;
            String name = "wireless_crystal_" + TIERS[tier];
            Supplier<Block> block = platform.register(Registries.BLOCK, DraconicNext.id(name), () -> new WirelessCrystalBlock(BlockBehaviour.Properties.of()
                    .setId(ResourceKey.create(Registries.BLOCK, DraconicNext.id(name))).strength(5f, 20f).noOcclusion(), crystalTier));
            blocks.put(name, block);
            content.blocks.put(name, block);
            // `block.get()` sits inside the item factory, so the block is only resolved when the
            // item itself is built.
            content.items.put(name, platform.register(Registries.ITEM, DraconicNext.id(name), () -> new BlockItem(block.get(), new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, DraconicNext.id(name))).useBlockDescriptionPrefix())));
        }
        // The set of valid blocks is collected inside the factory, so each tier's block supplier
        // is resolved only when the entity type is constructed.
        entity = platform.register(Registries.BLOCK_ENTITY_TYPE, DraconicNext.id("wireless_crystal"), () -> new BlockEntityType<>(WirelessCrystalBlockEntity::new,
                blocks.values().stream().map(Supplier::get).collect(Collectors.toSet())));
        // The menu is registered under the id `energy_crystal`, not `wireless_crystal`.
        menu = platform.register(Registries.MENU, DraconicNext.id("energy_crystal"), () -> platform.createMenuType(CrystalMenu::new));
        DEPayloads.clientbound(CrystalFlowPayload.TYPE, CrystalFlowPayload.STREAM_CODEC, payload -> CrystalScreen.accept(payload));
    }

    public static WirelessContent get() {
        // Fails with a `NullPointerException` if the constructor has not run yet.
        return Objects.requireNonNull(instance, "Wireless content is not registered");
    }
}
