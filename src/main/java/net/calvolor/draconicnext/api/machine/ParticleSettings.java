/*
 * Immutable particle descriptor holding one base-plus-random Range per Attribute in Attribute
 * order, plus a spawn delay, a type and a collision flag. The constructor copies the list and
 * checks every range against its attribute's limits, so any built instance satisfies them.
 */
package net.calvolor.draconicnext.api.machine;

import java.util.List;

/** Validated particle descriptor with per-attribute limits. */
public record ParticleSettings(List<Range> ranges, int delay, int type, boolean collision) {
    /**
     * Each constant's ordinal indexes its Range in ranges, so reordering constants changes which
     * range is checked against which limits.
     */
    public enum Attribute {
        RED(0, 255, true),
        GREEN(0, 255, true),
        BLUE(0, 255, true),
        ALPHA(0, 255, true),
        SCALE(0, 50, false),
        LIFE(0, 200, true),
        GRAVITY(-0.2D, 0.2D, false),
        FADE(0, 200, true),
        MOTION_X(-2, 2, false),
        MOTION_Y(-2, 2, false),
        MOTION_Z(-2, 2, false),
        SPAWN_X(-10, 10, false),
        SPAWN_Y(-10, 10, false),
        SPAWN_Z(-10, 10, false);

        public final double min;
        public final double max;
        public final boolean integer;

        Attribute(double min, double max, boolean integer) {
            this.min = min;
            this.max = max;
            this.integer = integer;
        }
    }

    public record Range(double base, double random) {
        public Range {
            // Since random is non-negative, base is the lowest value a range yields and base +
            // random the highest.
            if (!Double.isFinite(base) || !Double.isFinite(random) || random < 0) {
                throw new IllegalArgumentException("Invalid particle range");
            }
        }
    }

    /**
     * Ranges follow Attribute order. For example, LIFE is Range(20, 20), spanning 20 to 40 within
     * its 0 to 200 limit.
     */
    public static final ParticleSettings DEFAULT = new ParticleSettings(List.of(
            new Range(0, 255),
            new Range(0, 255),
            new Range(0, 255),
            new Range(0, 255),
            new Range(0, 10),
            new Range(20, 20),
            new Range(0, 0),
            new Range(0, 0),
            new Range(-.1D, .2D),
            new Range(-.1D, .2D),
            new Range(-.1D, .2D),
            new Range(-1, 2),
            new Range(-1, 2),
            new Range(-1, 2)), 40, 0, false);

    public ParticleSettings {
        // Copying first detaches the record from the caller's list; List.copyOf throws on a null
        // list or null elements.
        ranges = List.copyOf(ranges);
        if (ranges.size() != Attribute.values().length || delay < 1 || delay > 200
                || type < 0 || type > 4) {
            throw new IllegalArgumentException("Invalid particle settings");
        }
        for (var attribute : Attribute.values()) {
            var range = ranges.get(attribute.ordinal());
            // For example, SCALE Range(45, 10) fails because 55 exceeds 50, and RED Range(0.5, 0)
            // fails the whole-number check for integer attributes.
            if (range.base < attribute.min || range.base + range.random > attribute.max
                    || attribute.integer && (range.base != Math.rint(range.base)
                    || range.random != Math.rint(range.random))) {
                throw new IllegalArgumentException("Invalid particle attribute " + attribute);
            }
        }
    }
}
