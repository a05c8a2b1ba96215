// Stand-in for Minecraft's UseEffects (not served here): only what Draconic Next calls.
package net.minecraft.world.item.component;

public record UseEffects(boolean canSprint, boolean interactVibrations, float speedMultiplier) {
}
