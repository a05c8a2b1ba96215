package net.calvolor.draconicnext.common.guardian.phase;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.GuardianRules;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;

import org.jspecify.annotations.Nullable;

/**
 * Flies to the launch point the next attack needs (the nova offset for a nova, the launch
 * offset otherwise), then hands over to that attack on arrival or after a timeout.
 */
public class AscendPhase extends GuardianPhaseInstance
{
    /**
     * 140 ticks. After this the attack starts wherever the dragon is.
     */
    private static final int TIMEOUT = 140;
    /**
     * Compared squared against distanceToSqr, so within 8 blocks.
     */
    private static final double ARRIVED = 8.0;

    private @Nullable GuardianPhase next;
    private @Nullable Vec3 launch;
    private int ticks;

    public AscendPhase(final DraconicGuardian guardian)
    {
        super(guardian);
    }

    @Override
    public GuardianPhase type()
    {
        return GuardianPhase.ASCEND;
    }

    /** Climb for the given attack; it takes control on arrival. */
    public void launch(final GuardianPhase attack)
    {
        this.next = attack;
        final GuardianRules rules = DraconicGuardian.rules();
        // Only a nova uses the nova offset; every other attack climbs to the launch offset.
        this.launch = guardian.arenaPoint(attack == GuardianPhase.NOVA
            ? rules.novaOffset() : rules.launchOffset());
    }

    @Override
    public void init()
    {
        this.next = null;
        this.launch = null;
        this.ticks = 0;
    }

    @Override
    public void serverTick(final ServerLevel level)
    {
        if (this.next == null || this.launch == null)
        {
            // No attack queued: fall back to circling
            this.guardian.phases().set(GuardianPhase.CIRCLE);
            return;
        }

        this.ticks++;
        // Hands over on arrival or on timeout, so the attack may begin short of the launch point.
        if (this.ticks >= TIMEOUT || this.guardian.position().distanceToSqr(this.launch) < ARRIVED * ARRIVED)
        {
            this.guardian.phases().set(this.next);
        }
    }

    @Override
    public @Nullable Vec3 targetLocation()
    {
        return this.launch;
    }

    @Override
    public double cruiseSpeed()
    {
        return 2.6;
    }

    @Override
    public double acceleration()
    {
        return 0.2;
    }

    @Override
    public float turnRate()
    {
        return 7.0F;
    }

    @Override
    public double climbRate()
    {
        return 2.6;
    }

    @Override
    public double arrivalRadius()
    {
        return 24.0;
    }
}
