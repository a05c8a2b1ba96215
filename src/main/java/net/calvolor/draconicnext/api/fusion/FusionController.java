/*
 * Contract for a phased fusion run: start takes a FusionPlan, tick turns per-index charges into a
 * phase and a drain array, and snapshot and restore round-trip a FusionState.
 */
package net.calvolor.draconicnext.api.fusion;

public interface FusionController {
    void start(FusionPlan plan);

    long share(int index);

    int fusingTicks();

    Step tick(long[] charges);

    double progress(long[] charges);

    void abort();
    void complete();

    Phase phase();
    FusionPlan plan();

    FusionState snapshot();
    void restore(FusionState state);

    enum Phase { IDLE, CHARGING, FUSING, READY }

    record Step(Phase phase, long[] drain) {}
}
