package net.calvolor.draconicnext.api.guardian;

/**
 * Result of a strike against the Guardian: the remaining shield, damage passed to health, and outcome.
 */
public record ShieldHit(float shield, float healthDamage, Outcome outcome) {
    public enum Outcome { DEFLECTED, SHIELD, HEALTH }

    /**
     * Both SHIELD and HEALTH count as accepted. Only DEFLECTED does not.
     */
    public boolean accepted() {
        return outcome != Outcome.DEFLECTED;
    }
}
