package net.calvolor.draconicnext.common.guardian.phase;

import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;

/**
 * Owns the guardian's phase instances and the slot of the active one: one instance per
 * {@link GuardianPhase} constant, created on first use and retained (so cross-tick state is reset by
 * each phase's {@link GuardianPhaseInstance#init()} rather than reallocated every switch).
 */
public final class GuardianPhaseManager {

    private final DraconicGuardian guardian;
    /**
     * Indexed by ordinal, so the array grows with the enum. A new constant also needs a case in
     * create(), because the switch there has no default and will not compile without it.
     */
    private final GuardianPhaseInstance[] phases = new GuardianPhaseInstance[GuardianPhase.values().length];
    private GuardianPhaseInstance current;

    public GuardianPhaseManager(DraconicGuardian guardian) {
        // Must be assigned before the set(IDLE) below, which calls back into guardian. current is
        // still null then, so no phase is ended.
        this.guardian = guardian;
        set(GuardianPhase.IDLE);
    }

    public GuardianPhaseInstance current() {
        return current;
    }

    public GuardianPhase currentType() {
        return current.type();
    }

    /** Switches to {@code type}, calling {@code current.end()} -> {@code guardian.onPhaseChanged} -> {@code (server) controller.attackStarted} (for {@code attack()} types) -> {@code next.init()}. */
    @SuppressWarnings("unchecked")
    public <T extends GuardianPhaseInstance> T set(GuardianPhase type) {
        // Re-setting the active type is a no-op. It does not call end() or init(), so that phase's
        // state is not reset.
        if (current != null && current.type() == type) {
            return (T) current;
        }
        if (current != null) {
            current.end();
        }
        // current is reassigned before onPhaseChanged, so the callback already sees the new phase.
        // init() runs last, after attackStarted.
        current = get(type);
        guardian.onPhaseChanged(type);
        if (type.attack() && !guardian.level().isClientSide()) {
            guardian.controller().attackStarted(type);
        }
        current.init();
        return (T) current;
    }

    @SuppressWarnings("unchecked")
    public <T extends GuardianPhaseInstance> T get(GuardianPhase type) {
        int id = type.ordinal();
        if (phases[id] == null) {
            phases[id] = create(type);
        }
        return (T) phases[id];
    }

    /** Fan-out hook for {@link GuardianPhaseInstance#globalServerTick()} on every materialized phase, not just the active one. */
    public void globalServerTick() {
        // Ticks every phase created so far, active or not. Phases never switched to are still null
        // and are skipped.
        for (GuardianPhaseInstance phase : phases) {
            if (phase != null) {
                phase.globalServerTick();
            }
        }
    }

    private GuardianPhaseInstance create(GuardianPhase type) {
        // Exhaustive over GuardianPhase, so get() never stores null.
        return switch (type) {
            case IDLE -> new IdlePhase(guardian);
            case CIRCLE -> new CirclePhase(guardian);
            case STRAFE -> new StrafePhase(guardian);
            case DIVE -> new DivePhase(guardian);
            case BARRAGE -> new BarragePhase(guardian);
            case ASCEND -> new AscendPhase(guardian);
            case SIPHON_LASER -> new SiphonLaserPhase(guardian);
            case STORM -> new StormPhase(guardian);
            case CONCLAVE -> new ConclavePhase(guardian);
            case NOVA -> new NovaPhase(guardian);
            case DYING -> new DyingPhase(guardian);
        };
    }
}
