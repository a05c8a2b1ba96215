// Stand-in for Minecraft's ParticleEngine (not served here): only what Draconic Next calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/** Holds live particles, made by the providers registered for their types; {@link #tick()} ticks them and drops the dead. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    public synchronized <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    /** The particle made by its type's provider, added to the live ones; null (nothing added) for a type without one. */
    @SuppressWarnings("unchecked")
    public synchronized Particle createParticle(ClientLevel level, ParticleOptions options, double x, double y, double z,
                                                double xd, double yd, double zd) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) providers.get(options.getType());
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd, level.getRandom());
        add(particle);
        return particle;
    }

    public synchronized void add(Particle particle) {
        if (particle != null) {
            particles.add(particle);
        }
    }

    public synchronized void tick() {
        for (Particle particle : List.copyOf(particles)) {
            particle.tick();
        }
        particles.removeIf(particle -> !particle.isAlive());
    }

    public synchronized List<Particle> particles() {
        return List.copyOf(particles);
    }

    public synchronized void clearParticles() {
        particles.clear();
    }
}
