// Stand-in for Minecraft's InsideBlockEffectApplier (not served here): passed to a block an entity is inside.
package net.minecraft.world.entity;

// No effects are applied here (no game rules); the mod only receives it.
public interface InsideBlockEffectApplier {
    InsideBlockEffectApplier NOOP = new InsideBlockEffectApplier() {};
}
