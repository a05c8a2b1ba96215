package net.calvolor.draconicnext.common.guardian.phase;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianProjectile;
import net.calvolor.draconicnext.common.guardian.GuardianSounds;

import org.jspecify.annotations.Nullable;

/**
 * Hovers above the target and fires up to six three-shot salvos while facing it within range;
 * ends after the last salvo, on timeout, or when the target is lost.
 */
public class BarragePhase extends GuardianPhaseInstance
{
    private static final int SALVOS = 6;
    private static final int SALVO_INTERVAL = 8;
    /**
     * 160 ticks.
     */
    private static final int MAX_TICKS = 20 * 8;
    private static final double MIN_RANGE = 20.0;
    private static final double MAX_RANGE = 90.0;
    private static final double OVERHEAD = 16.0;
    // preferred distance; farther than this the dragon speeds up
    private static final double SWEET_SPOT = 45.0;

    private @Nullable Player target;
    private @Nullable Vec3 targetLocation;
    private int ticks;
    private int salvos;
    private int salvoClock;

    public BarragePhase(final DraconicGuardian guardian)
    {
        super(guardian);
    }

    @Override
    public GuardianPhase type()
    {
        return GuardianPhase.BARRAGE;
    }

    @Override
    public void init()
    {
        this.target = null;
        this.targetLocation = null;
        this.salvoClock = 0;
        this.salvos = 0;
        this.ticks = 0;
    }

    @Override
    public void setTarget(final @Nullable Player target)
    {
        this.target = target;
    }

    @Override
    public void serverTick(final ServerLevel level)
    {
        // Counted before the checks, so the timeout also covers ticks spent without firing.
        this.ticks++;

        if (this.target == null || !this.isValidTarget(this.target))
        {
            // Passes whether at least one salvo completed.
            this.finish(this.salvos > 0);
            return;
        }

        if (this.ticks > MAX_TICKS)
        {
            this.finish(this.salvos > 0);
            return;
        }

        final double range = this.target.distanceTo(this.guardian);
        // Hover point 16 blocks above the target, refreshed every tick.
        this.targetLocation = this.target.position().add(0, OVERHEAD, 0);

        final Vec3 toTarget = this.target.position().subtract(this.guardian.position());
        // Yaw error in degrees, from 0 to 180.
        final double off = Math.abs(Mth.wrapDegrees(DraconicGuardian.yawToward(toTarget.x, toTarget.z)
            - this.guardian.getYRot()));

        // Salvos only start while the dragon faces the target within range;
        // a salvo already started runs its clock to the end of the cycle
        final boolean inArc = off < 60.0 && range >= MIN_RANGE && range <= MAX_RANGE;
        // Outside the arc the clock parks on a multiple of 8; a started cycle still runs on to the
        // next multiple.
        if (inArc || this.salvoClock % SALVO_INTERVAL != 0)
        {
            this.salvoClock++;
        }
        final int phase = this.salvoClock % SALVO_INTERVAL;
        // Shots need the arc on each tick, so leaving it mid-salvo skips the remaining shots while
        // the clock runs on.
        if (inArc && phase >= 1 && phase <= 3)
        {
            // one shot per clock phase 1 to 3; only the first plays the sound
            this.fire(level, this.target, phase == 1);
        }
        // A salvo counts only if the dragon is still in the arc on the third shot. With the arc
        // held throughout, salvos land every 8 ticks and six need 43 clock ticks.
        if (phase == 3 && inArc)
        {
            this.salvos++;
            if (this.salvos >= SALVOS)
            {
                this.finish(true);
            }
        }
    }

    private void fire(final ServerLevel level, final Player target, final boolean announce)
    {
        final Vec3 mouth = this.guardian.mouth();
        // Lead the target, then scatter each shot
        final Vec3 aim = this.lead(target, mouth, GuardianProjectile.SPEED)
            .add(this.random.nextGaussian() * 2.0, this.random.nextGaussian() * 1.0, this.random.nextGaussian() * 2.0);
        final Vec3 direction = aim.subtract(mouth);
        GuardianProjectile.fire(level, this.guardian, mouth, direction, aim, DraconicGuardian.BOLT_POWER, DraconicGuardian.BOLT_RADIUS);
        if (announce)
        {
            // Pitch varies between 0.9 and 1.1.
            GuardianSounds.play(level, this.guardian.getX(), this.guardian.getY(), this.guardian.getZ(),
                SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 6.0F, 0.9F + this.random.nextFloat() * 0.2F, 128.0);
        }
    }

    @Override
    public @Nullable Vec3 targetLocation()
    {
        return this.targetLocation;
    }

    @Override
    public double cruiseSpeed()
    {
        if (this.target == null)
        {
            return 1.0;
        }
        // Speed up the further the target is beyond the sweet spot
        return Mth.clamp((this.target.distanceTo(this.guardian) - SWEET_SPOT) / 10.0, 1.0, 3.0);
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
        return 1.6;
    }
}
