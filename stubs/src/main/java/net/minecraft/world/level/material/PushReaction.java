// Stand-in for Minecraft's PushReaction (not served here): only what Draconic Next calls.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
