// Stand-in for Minecraft's ParticleEngine (not served here): only what Draconic Next calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

/** Holds live particles; {@link #tick()} ticks them and drops the dead. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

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
