// Stand-in for Minecraft's SwingAnimation (not served here): only what Draconic Next calls.
package net.minecraft.world.item.component;

import net.minecraft.world.item.SwingAnimationType;

public record SwingAnimation(SwingAnimationType type, int duration) {
}
