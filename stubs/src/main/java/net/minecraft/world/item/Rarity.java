// Stand-in for Minecraft's Rarity (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
