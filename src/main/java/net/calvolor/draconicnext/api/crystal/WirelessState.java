/*
 * Immutable, validated snapshot of a wireless crystal. It wraps the base crystal state and adds
 * the receivers and the input mode, and it rejects any schema other than 2.
 */
package net.calvolor.draconicnext.api.crystal;

import java.util.List;
import java.util.Objects;

/** Complete, version-checked wireless crystal state. */
public record WirelessState(int schema, CrystalState crystal, List<WirelessReceiver> receivers,
                            boolean inputMode) {
    public static final int SCHEMA = 2;

    public WirelessState {
        Objects.requireNonNull(crystal, "crystal");
        // Unmodifiable copy; a null list or a null receiver throws.
        receivers = List.copyOf(receivers);
        if (schema != SCHEMA) {
            throw new IllegalArgumentException("Unsupported wireless crystal schema: " + schema);
        }
    }
}
