// Stand-in for Minecraft's ContainerInput (not served here): only what Draconic Next calls.
package net.minecraft.world.inventory;

/** The kind of click on a menu slot. */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
