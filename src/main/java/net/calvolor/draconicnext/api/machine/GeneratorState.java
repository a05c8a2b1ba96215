/*
 * Immutable generator save image whose constructor rejects a missing energy state, a foreign
 * schema, and fuel or heat values outside their bounds.
 */
package net.calvolor.draconicnext.api.machine;

import java.util.Objects;

import net.calvolor.draconicnext.api.energy.EnergyState;

/** Complete, version-checked generator state. */
public record GeneratorState(
        int schema,
        int fuelRemaining,
        int fuelDuration,
        int heat,
        EnergyState energy
) {
        /**
         * Images carrying any other schema number fail construction.
         */
        public static final int SCHEMA = 2;

        public GeneratorState {
                Objects.requireNonNull(energy);
                // For example, fuelRemaining 30 with fuelDuration 20 fails, and so does heat 1001,
                // because heat must stay within 0 to MAX_HEAT.
                if (schema != SCHEMA || fuelRemaining < 0 || fuelDuration < fuelRemaining
                        || heat < 0 || heat > GeneratorController.MAX_HEAT) {
                        throw new IllegalArgumentException("Invalid generator state");
                }
        }
}
