/*
 * Output signal kinds, each with an inverted twin; parse matches names without regard to case.
 */
package net.calvolor.draconicnext.api.reactor;

import java.util.Locale;

/** Reactor output signals; parse also accepts short aliases and falls back to HEAT. */
public enum ReactorSignal {
    HEAT,
    HEAT_INV,
    CONTAINMENT,
    CONTAINMENT_INV,
    RESERVOIR,
    RESERVOIR_INV,
    FUEL,
    FUEL_INV,
    STRESS,
    STRESS_INV;

    public static ReactorSignal parse(String name) {
        // Uppercasing with Locale.ROOT keeps matching independent of the default locale, and null
        // becomes an empty string that matches no constant.
        name = switch (name == null ? "" : name.toUpperCase(Locale.ROOT)) {
            case "TEMP" -> "HEAT";
            case "TEMP_INV" -> "HEAT_INV";
            case "FIELD" -> "CONTAINMENT";
            case "FIELD_INV" -> "CONTAINMENT_INV";
            case "SAT" -> "RESERVOIR";
            case "SAT_INV" -> "RESERVOIR_INV";
            default -> name == null ? "" : name.toUpperCase(Locale.ROOT);
        };
        for (var value : values()) if (value.name().equals(name)) return value;
        // For example, parse("temp_inv") yields HEAT_INV, while parse("bogus") and parse(null)
        // yield HEAT.
        return HEAT;
    }
}
