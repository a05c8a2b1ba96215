/*
 * Declares how a particle Sample is drawn from ParticleSettings using a random source the caller
 * supplies, and whether emission is enabled for an invert flag and powered state.
 */
package net.calvolor.draconicnext.api.machine;

import java.util.function.DoubleSupplier;

/** Samples particle values from settings using the supplied random source. */
public interface ParticleRules {
    Sample sample(ParticleSettings settings, DoubleSupplier random);

    boolean enabled(boolean invert, boolean powered);

    /**
     * One drawn particle: spawn offset, motion, packed ARGB colour, scale, lifetime, gravity,
     * fade, type and collision flag.
     */
    record Sample(
            double x,
            double y,
            double z,
            double motionX,
            double motionY,
            double motionZ,
            int argb,
            float scale,
            int life,
            float gravity,
            int fade,
            int type,
            boolean collision
    ) {}
}
