// Stand-in for Minecraft's Enchantable (not served here): only what Draconic Next calls.
package net.minecraft.world.item.enchantment;

/** The enchantability component: how well an item takes enchantments. */
public record Enchantable(int value) {
}
