/*
 * Immutable reactor save record whose constructor accepts only schema 2 and enforces finiteness,
 * non-negativity and storage bounds. offline builds a COLD or INVALID state at ambient
 * temperature, and migrateLegacy does the same after clamping the legacy fuel amounts.
 */
package net.calvolor.draconicnext.api.reactor;

import java.util.Objects;

/** Complete, version-checked reactor save image. */
public record ReactorState(
        int schema,
        ReactorPhase phase,
        boolean structureValid,
        boolean failSafe,
        double fuel,
        double chaos,
        double temperature,
        double flux,
        double drive,
        double stress,
        double containment,
        double maxContainment,
        long reservoir,
        long maxReservoir
) {
    public static final int SCHEMA = 2;
    /**
     * The constructor rejects this value, since it accepts only SCHEMA.
     */
    public static final int LEGACY_SCHEMA = 1;
    public static final double MAX_DRIVE = 2;
    public static final double DEFAULT_DRIVE = .6;
    public static final double AMBIENT = 20;

    public ReactorState {
        Objects.requireNonNull(phase);
        if (schema != SCHEMA) throw new IllegalArgumentException("Unsupported reactor schema: " + schema);
        // All eight doubles must be finite and non-negative; for example, temperature NaN or drive
        // -0.1 fails here.
        double[] finite = {fuel, chaos, temperature, flux, drive, stress, containment, maxContainment};
        for (double value : finite) {
            if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid reactor numeric state");
        }
        // The sum check catches two finite amounts that overflow together, for example fuel and
        // chaos both Double.MAX_VALUE. Drive above 2, stress above 1, or stored amounts above
        // their maximums also fail.
        if (!Double.isFinite(fuel + chaos) || drive > MAX_DRIVE || stress > 1
                || containment > maxContainment || reservoir < 0 || maxReservoir < reservoir) {
            throw new IllegalArgumentException("Reactor storage outside bounds");
        }
        // Other phases may hold zero capacities or no fuel; only RUNNING and STOPPING are refused
        // then.
        if ((phase == ReactorPhase.RUNNING || phase == ReactorPhase.STOPPING)
                && (maxContainment == 0 || maxReservoir == 0 || fuel + chaos == 0)) {
            throw new IllegalArgumentException("Online reactor requires fuel, containment and reservoir");
        }
    }

    public static ReactorState offline(boolean valid, boolean failSafe, double fuel, double chaos) {
        // Flux, stress, containment and reservoir become zero. The inputs still pass the
        // constructor checks, so a negative fuel throws here.
        return new ReactorState(SCHEMA, valid ? ReactorPhase.COLD : ReactorPhase.INVALID,
                valid, failSafe, fuel, chaos, AMBIENT, 0, DEFAULT_DRIVE, 0, 0, 0, 0, 0);
    }

    /** Builds an offline state from legacy fuel values; non-finite or negative amounts become zero. */
    public static ReactorState migrateLegacy(boolean valid, boolean failSafe, double fuel, double chaos) {
        return offline(valid, failSafe, sanitize(fuel), sanitize(chaos));
    }

    /**
     * NaN, infinities and negatives all become 0, because NaN > 0 is false; for example, -5
     * becomes 0 and 3.5 stays.
     */
    private static double sanitize(double value) { return Double.isFinite(value) && value > 0 ? value : 0; }
}
