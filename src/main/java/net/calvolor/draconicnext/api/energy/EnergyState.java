/*
 * Immutable energy snapshot whose amount must fit its limits.
 */
package net.calvolor.draconicnext.api.energy;

import java.util.Objects;

/** Complete, checked energy store state. */
public record EnergyState(long amount, EnergyLimits limits) {
    public EnergyState {
        Objects.requireNonNull(limits, "limits");
        // Inclusive range: with a capacity of 1000, an amount of 1000 is accepted and 1001 throws.
        if (amount < 0 || amount > limits.capacity()) {
            throw new IllegalArgumentException("Stored energy outside capacity");
        }
    }
}
