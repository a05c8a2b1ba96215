package net.calvolor.draconicnext.common.guardian.phase;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;

import org.jspecify.annotations.Nullable;

/** Holds the position the guardian was at when the phase began, and hands over to CIRCLE once
 *  the guardian has a fight and has lived past its first 20 ticks. */
public class IdlePhase extends GuardianPhaseInstance {

    private @Nullable Vec3 anchor;

    public IdlePhase(DraconicGuardian guardian) {
        super(guardian);
    }

    @Override
    public GuardianPhase type() {
        return GuardianPhase.IDLE;
    }

    @Override
    public void init() {
        anchor = null;
    }

    @Override
    public void serverTick(ServerLevel level) {
        // The anchor is taken on the first server tick after init(), not in init(). Each entry
        // into IDLE therefore re-anchors at the current position.
        if (anchor == null) {
            anchor = guardian.position();
        }
        // tickCount is the entity's age, not time in this phase. Once the guardian is older than
        // 20 ticks, entering IDLE with a fight leaves on its first tick.
        if (guardian.fight() != null && guardian.tickCount > 20) {
            guardian.phases().set(GuardianPhase.CIRCLE);
        }
    }

    @Override
    public @Nullable Vec3 targetLocation() {
        // Null until the first server tick of this phase.
        return anchor;
    }
}
