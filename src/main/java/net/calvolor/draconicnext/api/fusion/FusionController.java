package net.calvolor.draconicnext.api.fusion;

public interface FusionController {
    void start(FusionPlan plan);

    long share(int vessels);

    int fusingTicks();

    Step tick(long[] fuelHas);

    double progress(long[] fuelHas);

    void abort();
    void complete();

    Phase phase();
    FusionPlan plan();

    FusionState snapshot();
    void restore(FusionState state);

    enum Phase { IDLE, CHARGING, FUSING, READY }

    record Step(Phase phase, long[] drain) {}
}
