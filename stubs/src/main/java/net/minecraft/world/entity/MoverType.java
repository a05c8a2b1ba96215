// Stand-in for Minecraft's MoverType (not served here): only what Draconic Next calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
