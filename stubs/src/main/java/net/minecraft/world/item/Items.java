// Stand-in for Minecraft's Items (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered in BuiltInRegistries.ITEM under minecraft ids. */
public class Items {
    public static final Item AIR = register("air", new Item(properties("air")));
    public static final Item ARROW = register("arrow", new Item(properties("arrow")));
    public static final Item BOOK = register("book", new Item(properties("book")));
    public static final Item COAL = register("coal", new Item(properties("coal")));
    public static final Item DIRT = register("dirt", block(Blocks.DIRT, "dirt"));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(properties("enchanted_book").stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final Item ENDER_EYE = register("ender_eye", new Item(properties("ender_eye")));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(properties("ender_pearl").stacksTo(16)));
    public static final Item GLASS = register("glass", block(Blocks.GLASS, "glass"));
    public static final Item STICK = register("stick", new Item(properties("stick")));
    /**
     * A plain item with no block here, unlike Minecraft, where the wither skeleton skull is a
     * block item that places the standing or wall skull.
     */
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull",
            new Item(properties("wither_skeleton_skull").rarity(Rarity.RARE)));

    private static Item.Properties properties(String name) {
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)));
    }

    private static Item block(Block block, String name) {
        return new BlockItem(block, properties(name).useBlockDescriptionPrefix());
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
