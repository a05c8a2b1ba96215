// Stand-in for Minecraft's EnchantmentInstance (not served here): only what Draconic Next calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

public record EnchantmentInstance(Holder<Enchantment> enchantment, int level) {
}
