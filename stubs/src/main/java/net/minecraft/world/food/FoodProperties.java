// Stand-in for Minecraft's FoodProperties (not served here): only what Draconic Next calls.
package net.minecraft.world.food;

/** The food component: hunger and saturation restored. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
