/*
 * Immutable, validated snapshot of one crystal. Its compact constructor rejects a foreign schema,
 * a tier outside 0 to 3, and a null position or energy state.
 */
package net.calvolor.draconicnext.api.crystal;

import java.util.List;
import java.util.Objects;

import net.calvolor.draconicnext.api.energy.EnergyState;

/** Complete, version-checked crystal state. */
public record CrystalState(int schema, GridPosition position, int tier, EnergyState energy,
                           List<GridPosition> links) {
    public static final int SCHEMA = 2;

    public CrystalState {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(energy, "energy");
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // reach the state. It also throws on a null list or a null element.
        links = List.copyOf(links);
        if (schema != SCHEMA) {
            throw new IllegalArgumentException("Unsupported crystal schema: " + schema);
        }
        if (tier < 0 || tier > 3) throw new IllegalArgumentException("Invalid crystal tier");
    }
}
