// Stand-in for Minecraft's ParticleOptions (not served here): only what Draconic Next calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
