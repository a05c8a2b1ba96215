// Stand-in for Minecraft's SwingAnimationType (not served here): only what Draconic Next calls.
package net.minecraft.world.item;

public enum SwingAnimationType {
    WHACK,
    STAB
}
