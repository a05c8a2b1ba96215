// Stand-in for Minecraft's MobEffectCategory (not served here): only what Draconic Next calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
