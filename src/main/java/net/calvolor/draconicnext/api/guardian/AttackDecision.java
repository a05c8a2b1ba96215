/*
 * Pairs the phase an attack uses with the kind of target it takes.
 */
package net.calvolor.draconicnext.api.guardian;

public record AttackDecision(GuardianPhase phase, Target target) {
    public enum Target { NONE, ANY, VENDETTA }

    /**
     * NONE has a null phase, so attacks() returns false for it.
     */
    public static final AttackDecision NONE = new AttackDecision(null, Target.NONE);

    public static AttackDecision of(GuardianPhase phase) {
        // of never yields VENDETTA.
        return new AttackDecision(phase, phase.targeted() ? Target.ANY : Target.NONE);
    }

    public boolean attacks() {
        return phase != null;
    }
}
