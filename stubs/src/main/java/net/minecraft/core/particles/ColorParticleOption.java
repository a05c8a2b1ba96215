// Stand-in for Minecraft's ColorParticleOption (not served here): only what Draconic Next calls.
package net.minecraft.core.particles;

// A particle type with an ARGB colour.
public record ColorParticleOption(ParticleType<ColorParticleOption> type, int color) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type, argb);
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }
}
