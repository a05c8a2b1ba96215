/*
 * Immutable, validated energy core snapshot. It requires a phase and an energy state, the current
 * schema, a tier from 1 to 8 and a forming count from 0 to FORMING_TICKS.
 */
package net.calvolor.draconicnext.api.energy;

import java.util.Objects;

/** Complete, version-checked energy core state. */
public record EnergyCoreState(int schema, int tier, EnergyCoreController.Phase phase, int formingTicks,
                              EnergyState energy) {
    public static final int SCHEMA = 2;
    public static final int FORMING_TICKS = 40;

    public EnergyCoreState {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(energy, "energy");
        if (schema != SCHEMA) {
            throw new IllegalArgumentException("Unsupported energy core schema: " + schema);
        }
        // Both bounds are inclusive, so a tier of 8 with formingTicks of 40 passes, while 9 or 41
        // throws.
        if (tier < 1 || tier > 8 || formingTicks < 0 || formingTicks > FORMING_TICKS) {
            throw new IllegalArgumentException("Invalid energy core state");
        }
    }
}
