/*
 * Describes one configurable tool value by its kind, range, default and step, with one factory per
 * kind. clamp normalises incoming numbers to the range, display turns a stored value into
 * player-facing text, and find looks a field up by key.
 */
package net.calvolor.draconicnext.common.tools;

import java.util.List;
import java.util.Locale;

public record ToolField(String key, ToolField.Kind kind, double min, double max, double defaultValue, double step) {

    public enum Kind {
        BOOLEAN, INTEGER, DECIMAL, AOE
    }

    public static ToolField bool(String key, boolean defaultValue) {
        return new ToolField(key, Kind.BOOLEAN, 0, 1, defaultValue ? 1 : 0, 1);
    }

    public static ToolField integer(String key, int min, int max, int defaultValue) {
        return new ToolField(key, Kind.INTEGER, min, max, defaultValue, 1);
    }

    // Square radii, 0 to max: 0 = 1x1, 1 = 3x3, 2 = 5x5, and so on.
    public static ToolField aoe(String key, int max) {
        return new ToolField(key, Kind.AOE, 0, max, 0, 1);
    }

    public static ToolField decimal(String key, double min, double max, double defaultValue, double step) {
        return new ToolField(key, Kind.DECIMAL, min, max, defaultValue, step);
    }

    public double clamp(double value) {
        if (!Double.isFinite(value)) {
            // NaN or infinite input falls back to the default instead of being clamped.
            return defaultValue;
        }

        double clamped = Math.max(min, Math.min(max, value));
        // Non-decimal kinds are rounded, so 2.6 on an integer field stores 3.
        return kind == Kind.DECIMAL ? clamped : (double) Math.round(clamped);
    }

    public String display(double value) {
        return switch (kind) {
            case BOOLEAN -> value != 0 ? "On" : "Off";
            // Lunge levels show numerals capped at index 4, so 2 shows "II" and 9 shows "IV"; bow
            // speed gets a "+" prefix and some keys a "%" suffix, so 25 shows "+25%".
            case INTEGER -> key.equals("lungeLevel")
                    ? value <= 0 ? "Off" : LUNGE[Math.min((int) value, 4)]
                    : (key.equals("bowArrowSpeedModifier") ? "+" : "") + (int) value + (key.equals("digSpeed") || key.equals("bowArrowSpeedModifier") || key.equals("bowZoomModifier") ? "%" : "");
            case DECIMAL -> String.format(Locale.ROOT, "%.1f", value);
            case AOE -> {
                // A radius of 2 gives size 5, shown as "5x5".
                int size = (int) value * 2 + 1;
                yield size + "x" + size;
            }
        };
    }

    private static final String[] LUNGE = { "Off", "I", "II", "III", "IV" };

    public static ToolField find(List<ToolField> fields, String key) {
        for (ToolField field : fields) {
            if (field.key.equals(key)) {
                return field;
            }
        }

        // Returns null when no key matches, so callers must check.
        return null;
    }

}
