// Stand-in for Minecraft's RenderShape (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
