/*
 * A snapshot of fight conditions handed to GuardianController.plan.
 */
package net.calvolor.draconicnext.api.guardian;

public record PlanningContext(
        int playersNearGuardian,
        int playersOnArenaFloor,
        double nearestTargetDistance,
        double vendettaDistance,
        boolean hasArena,
        float shieldFraction,
        float healthFraction,
        int aliveCrystals,
        int totalCrystals
) {
    public boolean hasTargets() {
        // A negative distance marks no target, while zero still counts as one.
        return nearestTargetDistance >= 0.0D;
    }

    public int destroyedCrystals() {
        // Clamped so that a count with more alive than total gives 0 rather than a negative
        // number.
        return Math.max(0, totalCrystals - aliveCrystals);
    }
}
