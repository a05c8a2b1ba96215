// Stand-in for Minecraft's SkullBlock (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block;

/** Only the skull kinds are stood in for; there is no skull block here. */
public final class SkullBlock {
    private SkullBlock() {}

    public interface Type {}

    public enum Types implements Type {
        SKELETON,
        WITHER_SKELETON,
        PLAYER,
        ZOMBIE,
        CREEPER,
        PIGLIN,
        DRAGON
    }
}
