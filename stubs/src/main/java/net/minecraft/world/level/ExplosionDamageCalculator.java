// Stand-in for Minecraft's ExplosionDamageCalculator (not served here): only what Draconic Next calls.
package net.minecraft.world.level;

/** How an explosion treats blocks and entities; the mod passes none, and the stand-in's explosions ask none. */
public class ExplosionDamageCalculator {
}
