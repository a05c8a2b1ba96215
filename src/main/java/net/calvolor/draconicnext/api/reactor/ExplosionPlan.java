/*
 * Declares a blast that is planned and applied in budgeted steps. plan and apply each take a
 * budget and report progress through planned and applied, so the work can be spread across calls;
 * apply emits per-block Effects to a Sink, and impact gives an entity's exposure, damage, push and
 * burn time.
 */
package net.calvolor.draconicnext.api.reactor;

/** Budgeted explosion planning and incremental application. */
public interface ExplosionPlan {
    int WRITE_COST = 4;
    int MAX_STEP_OVERSHOOT = 160;

    boolean plan(int budget);
    boolean planned();
    int radius();
    int apply(double front, int budget, Sink out);
    boolean applied();

    @FunctionalInterface
    interface Sink { void accept(int x, int y, int z, Effect effect); }

    enum Kind { AIR, SOLID, LOOSE, LIQUID, IMMUNE }
    enum Effect { CLEAR, MOLTEN, MAGMA, VITRIFY, SCORCH, EJECTA, SETTLE }

    interface BlockProbe {
        Kind kind(int x, int y, int z);
        double resistance(int x, int y, int z);
        int minY();
        int maxY();
    }

    record Spec(int x, int y, int z, int radius, long seed) {
        /**
         * Only a negative radius is rejected; zero is allowed.
         */
        public Spec { if (radius < 0) throw new IllegalArgumentException("Explosion radius must not be negative"); }
    }

    /** Effect of the blast on an entity. */
    record Impact(double exposure, float damage, double push, int burnTicks) {
        public static final Impact NONE = new Impact(0, 0, 0, 0);
    }

    Impact impact(double x, double y, double z);
}
