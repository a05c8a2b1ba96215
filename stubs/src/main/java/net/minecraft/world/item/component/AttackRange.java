// Stand-in for Minecraft's AttackRange (not served here): only what Draconic Next calls.
package net.minecraft.world.item.component;

/** Reach of an attack, for players and mobs. */
public record AttackRange(float minRange, float maxRange, float minCreativeRange, float maxCreativeRange,
        float hitboxMargin, float mobFactor) {
}
