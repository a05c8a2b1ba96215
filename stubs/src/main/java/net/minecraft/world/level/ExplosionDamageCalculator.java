// Stand-in for Minecraft's ExplosionDamageCalculator (not served here): only what Draconic Next calls.
package net.minecraft.world.level;

/** How an explosion treats blocks and entities; explosions change nothing here. */
public class ExplosionDamageCalculator {
}
