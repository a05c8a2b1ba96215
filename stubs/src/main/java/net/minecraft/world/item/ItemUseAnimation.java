// Stand-in for Minecraft's ItemUseAnimation (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE,
    BOW,
    SPEAR
}
