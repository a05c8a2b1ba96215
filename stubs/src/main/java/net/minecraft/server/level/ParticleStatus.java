// Stand-in for Minecraft's ParticleStatus (not served here): the particles option.
package net.minecraft.server.level;

public enum ParticleStatus {
    ALL,
    DECREASED,
    MINIMAL
}
