// Stand-in for Minecraft's ItemDisplayContext (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    FIXED
}
