/*
 * Guardian behaviour phases, each carrying four fixed flags, with id and byId converting between
 * phases and ordinals and byName resolving names with a fallback.
 */
package net.calvolor.draconicnext.api.guardian;

public enum GuardianPhase {
    /**
     * The flags are, in order, hovering, charged, targeted and attack; only DIVE and BARRAGE are
     * targeted, so only they get Target.ANY from AttackDecision.of.
     */
    IDLE(true, false, false, false),
    CIRCLE(false, false, false, false),
    STRAFE(false, false, false, true),
    DIVE(false, false, true, true),
    BARRAGE(false, false, true, true),
    ASCEND(false, false, false, false),
    SIPHON_LASER(true, true, false, true),
    STORM(true, true, false, true),
    CONCLAVE(true, true, false, true),
    NOVA(true, true, false, true),
    DYING(true, false, false, false);

    /**
     * Cached once, because values() returns a fresh array on each call.
     */
    private static final GuardianPhase[] VALUES = values();

    private final boolean hovering;
    private final boolean charged;
    private final boolean targeted;
    private final boolean attack;

    GuardianPhase(boolean hovering, boolean charged, boolean targeted, boolean attack) {
        this.hovering = hovering;
        this.charged = charged;
        this.targeted = targeted;
        this.attack = attack;
    }

    public boolean hovering() {
        return hovering;
    }

    public boolean charged() {
        return charged;
    }

    public boolean targeted() {
        return targeted;
    }

    public boolean attack() {
        return attack;
    }

    /**
     * Ids are ordinals, so inserting or reordering constants shifts the id of every later phase.
     */
    public int id() {
        return ordinal();
    }

    public static GuardianPhase byId(int id) {
        // Out-of-range ids fall back to CIRCLE instead of throwing; with eleven phases, byId(11)
        // and byId(-1) both return CIRCLE.
        return id >= 0 && id < VALUES.length ? VALUES[id] : CIRCLE;
    }

    /**
     * Name lookup that returns the supplied fallback for an unknown name instead of throwing.
     */
    public static GuardianPhase byName(String name, GuardianPhase fallback) {
        for (GuardianPhase phase : VALUES) {
            // Matching is exact and case-sensitive, and a null name matches nothing.
            if (phase.name().equals(name)) {
                return phase;
            }
        }
        return fallback;
    }
}
