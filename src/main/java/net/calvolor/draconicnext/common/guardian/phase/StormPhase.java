/*
 * Runs the storm attack on the server: the charge-up base class counts down first, then each tick
 * fires one projectile of a six-shot fan, so a volley spans six ticks. After a fan completes the
 * target is cleared and either the phase finishes or `recharge` restarts the wait with the rules'
 * value for the number of volleys done. The volley count is rolled in `init` from the fight size.
 * The target is re-picked at each volley start, or whenever it becomes invalid, with `pickVisible`
 * favouring players in line of sight.
 */
package net.calvolor.draconicnext.common.guardian.phase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianProjectile;
import net.calvolor.draconicnext.common.guardian.GuardianSounds;

import org.jspecify.annotations.Nullable;

/**
 * The storm: charges, then fires fanned volleys of projectiles at a target, preferring one the
 * guardian can see, and recharges between volleys for a time given by the rules' storm recharge.
 */
public class StormPhase extends ChargeUpPhase {

    /** Shots per volley, fanned toward the locked target. */
    private static final int FAN = 6;
    /** Total angle the fan spans. */
    private static final double FAN_SPREAD = Math.toRadians(15.0);

    private @Nullable Player target;
    /**
     * `volley` counts completed fans, `volleys` is how many this run fires, and `shot` is the
     * index (0 to FAN-1) within the current fan.
     */
    private int volley, volleys, shot;

    public StormPhase(DraconicGuardian guardian) {
        super(guardian, DraconicGuardian.rules().stormRecharge(0));
        this.denyFlight = true;
        this.trapPlayers = true;
    }

    @Override
    public GuardianPhase type() {
        return GuardianPhase.STORM;
    }

    @Override
    public void init() {
        super.init();
        target = null;
        shot = 0;
        volley = 0;
        // The client has no controller roll, so it gets 1. Volley counting and finishing happen
        // only in `serverTick`.
        volleys = guardian.level().isClientSide()
                ? 1 : DraconicGuardian.rules().stormVolleys(guardian.controller().fightSize());
    }

    @Override
    public void serverTick(ServerLevel level) {
        super.serverTick(level);
        if (!isCharged()) {
            return;
        }
        // Pick a target once per volley, preferring one in line of sight.
        if (target == null || !isValidTarget(target)) {
            target = pickVisible(level);
            if (target == null) {
                // Finishes with true only if at least one full fan was already fired before
                // targets ran out.
                finish(volley > 0);
                return;
            }
        }
        guardian.turnToward(target.position(), 12.0F);
        Vec3 mouth = guardian.mouth();
        Vec3 aim = lead(target, mouth, GuardianProjectile.SPEED).subtract(mouth);
        // Spreads the shots evenly across the fan. Shot 0 gets -7.5°, each step adds 15/5 = 3°,
        // and shot 5 gets +7.5°.
        double angle = -FAN_SPREAD / 2.0 + FAN_SPREAD * shot / (FAN - 1);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // Rotates the aim vector about the vertical axis by `angle`. Gaussian noise is added to
        // its y, so shots scatter vertically.
        Vec3 forwardish = new Vec3(aim.x * cos - aim.z * sin, aim.y + random.nextGaussian() * 0.6,
                aim.x * sin + aim.z * cos);
        GuardianProjectile.fire(level, guardian, mouth, forwardish, null, DraconicGuardian.BOLT_POWER, DraconicGuardian.BOLT_RADIUS);
        if (shot == 0) {
            net.calvolor.draconicnext.common.guardian.GuardianSounds.play(level, guardian.getX(), guardian.getY(), guardian.getZ(),
                    SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 7.0F, 0.8F + random.nextFloat() * 0.2F, 160.0);
        }
        if (++shot < FAN) {
            return;
        }
        // Clearing `target` forces a fresh pick at the next volley.
        shot = 0;
        target = null;
        if (++volley >= volleys) {
            finish(true);
        } else {
            recharge(DraconicGuardian.rules().stormRecharge(volley));
        }
    }

    /** A random target the guardian's head can see, or any target when none is visible. */
    private @Nullable Player pickVisible(ServerLevel level) {
        List<Player> options = guardian.targetOptions();
        if (options.isEmpty()) {
            return null;
        }
        List<Player> visible = new ArrayList<>();
        Vec3 eye = guardian.headPosition();
        for (Player option : options) {
            BlockHitResult hit = level.clip(new ClipContext(eye, option.getEyePosition(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, guardian));
            // A MISS means no collider block lies between the guardian's head and the player's
            // eyes.
            if (hit.getType() == HitResult.Type.MISS) {
                visible.add(option);
            }
        }
        List<Player> pool = visible.isEmpty() ? options : visible;
        return pool.get(random.nextInt(pool.size()));
    }
}
