// Stand-in for Minecraft's LevelEvent (not served here): only what Draconic Next calls.
package net.minecraft.world.level.block;

/** Numbers of level events (effects that clients show); the levels here show nothing. */
public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {}
}
