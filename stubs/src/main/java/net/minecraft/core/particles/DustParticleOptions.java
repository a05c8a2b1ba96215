// Stand-in for Minecraft's DustParticleOptions (not served here): only what Draconic Next calls.
package net.minecraft.core.particles;

// Coloured dust: RGB colour and scale.
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
