package net.calvolor.draconicnext.api.fusion;

public interface FusionRules {
    int TIERS = 4;
    int MAX_INGREDIENTS = 64;

    int maxReach();

    int reach(int cores);

    int coneHalfWidth(int cores);

    boolean inFocus(int offX, int offZ, int cores, int tag);

    long intakeRate(int tier);
    long share(long available, int vesselCount, int tier);
    int fusingTicks(int recipeItemTicks, int tier);

    int comparator(FusionController.Phase phase, double progress,
                   boolean hasVessel, boolean collectEmpty);
}
