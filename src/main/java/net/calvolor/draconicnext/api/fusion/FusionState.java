/*
 * A stored fusion snapshot tagged with a schema number; the constructor rejects any other schema
 * and any inconsistent mix of plan, phase and ticks.
 */
package net.calvolor.draconicnext.api.fusion;

import java.util.Objects;

public record FusionState(int schema, FusionPlan plan,
                          FusionController.Phase phase, int ticks) {
    public static final int SCHEMA = 2;
    /**
     * This constant only passes validation because IDLE requires a null plan and zero ticks.
     */
    public static final FusionState IDLE =
            new FusionState(null, FusionController.Phase.IDLE, 0);

    public FusionState {
        Objects.requireNonNull(phase, "phase");
        boolean idle = phase == FusionController.Phase.IDLE;
        boolean timed = phase == FusionController.Phase.FUSING
                || phase == FusionController.Phase.READY;
        if (schema != SCHEMA) {
            throw new IllegalArgumentException("Unsupported fusion schema: "
                    + schema);
        }
        // A plan must be present exactly when the phase is not IDLE, and ticks may be nonzero only
        // in FUSING or READY; for example, CHARGING with ticks 5 throws.
        if (plan == null != idle || ticks < 0 || !(timed || ticks == 0)) {
            throw new IllegalArgumentException("Invalid fusion state");
        }
    }

    public FusionState(FusionPlan plan, FusionController.Phase phase,
                       int ticks) {
        this(SCHEMA, plan, phase, ticks);
    }
}
