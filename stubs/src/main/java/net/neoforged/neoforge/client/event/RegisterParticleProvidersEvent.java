// Stand-in for NeoForge's RegisterParticleProvidersEvent (not served here): posted on the mod bus; keeps the particle
// providers (made from each type's sprite set) by type.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegisterParticleProvidersEvent extends Event {
    private final Map<ParticleType<?>, SpriteParticleRegistration<?>> providers = new LinkedHashMap<>();

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        // Only stored here; NeoForge hands the registration to the ParticleEngine.
        providers.put(type, registration);
    }

    public Map<ParticleType<?>, SpriteParticleRegistration<?>> providers() {
        return Map.copyOf(providers);
    }

    /** Minecraft's ParticleEngine.SpriteParticleRegistration: a provider made from the type's sprite set. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
