/*
 * Constants and formula hooks for fusion; TIERS and MAX_INGREDIENTS bound FusionPlan, and
 * implementations supply reach, focus, intake, energy shares, fusing time and comparator output.
 */
package net.calvolor.draconicnext.api.fusion;

public interface FusionRules {
    int TIERS = 4;
    int MAX_INGREDIENTS = 64;

    int maxReach();

    int reach(int tier);

    int coneHalfWidth(int forward);

    boolean inFocus(int tier, int forward, int lateralA, int lateralB);

    long intakeRate(int tier);
    long share(long energy, int injectors, int index);
    int fusingTicks(int recipeTier, int injectorTier);

    int comparator(FusionController.Phase phase, double progress,
                   boolean outputWaiting, boolean canStart);
}
