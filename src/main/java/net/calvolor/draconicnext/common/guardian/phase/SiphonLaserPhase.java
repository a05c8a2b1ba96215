package net.calvolor.draconicnext.common.guardian.phase;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.GuardianRules;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianClientHooks;
import net.calvolor.draconicnext.common.guardian.GuardianCrystal;
import net.calvolor.draconicnext.common.guardian.GuardianDamage;
import net.calvolor.draconicnext.common.guardian.GuardianSounds;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Charges, then fires a beam from the guardian's head at a focus point that chases a target player.
 *
 * <p>The focus moves toward the target at a limited speed (see {@link GuardianRules#laserTrackSpeed}),
 * and the guardian turns toward it. Everything along the beam, crystals included, is burned. When the
 * beam is stopped by cover before the focus, it blasts the cover every few ticks. Holding the focus on
 * an uncovered target long enough strikes a lance for a fraction of the target's max health.
 */
public class SiphonLaserPhase extends ChargeUpPhase {

    public static final int CHARGE = 60;

    /** Ticks the beam shows at full brightness after a lance strike. */
    private static final int LANCE_FLASH = 6;
    /** Beam ticks between blasts on covering blocks. */
    private static final int BLAST_INTERVAL = 4;
    /** Strength of the explosion where the beam hits cover. */
    private static final float BLAST_POWER = 4.0F;
    /** Distance the initial focus is offset from the aim point, and how far the beam reaches past the focus. */
    private static final double FOCUS_OFFSET = 4.0;

    private @Nullable Player target;
    /** Where the beam currently points. Separate from the aim point so it can lag behind it. */
    private @Nullable Vec3 focus;
    /** Ticks the beam has fired, for the heat and tracking curves. */
    private int beamTicks;
    private int duration;
    /** Ticks the beam has kept inside the lock window. */
    private int lock;
    /** Remaining ticks of the lance flash. */
    private int flash;
    /** Set once the client has started the beam sound. */
    private boolean soundStarted;

    public SiphonLaserPhase(DraconicGuardian guardian) {
        super(guardian, CHARGE);
    }

    @Override
    public GuardianPhase type() {
        return GuardianPhase.SIPHON_LASER;
    }

    private static net.calvolor.draconicnext.api.guardian.GuardianRules rules() {
        return DraconicGuardian.rules();
    }

    @Override
    public void init() {
        super.init();
        target = null;
        focus = null;
        flash = 0;
        lock = 0;
        beamTicks = 0;
        soundStarted = false;
        // The client never ends the phase by duration. Only the server rolls a length.
        duration = guardian.level().isClientSide() ? Integer.MAX_VALUE : guardian.controller().rollLaserDuration();
    }

    @Override
    public void end() {
        super.end();
        if (!guardian.level().isClientSide()) {
            // Clearing on the server stops the beam the client draws from the synced beam state.
            guardian.setBeam(null, null, 0.0F);
        }
    }

    @Override
    public void serverTick(ServerLevel level) {
        super.serverTick(level);
        if (!isCharged()) {
            return;
        }
        if (!selectTarget()) {
            // No target left to fire at: end cleanly instead of holding a charged beam forever.
            finish(beamTicks > 0);
            return;
        }
        // selectTarget() returned true, so target is non-null here.
        Vec3 aim = target.getBoundingBox().getCenter();

        // Start the focus a random sideways offset from the aim point.
        if (focus == null) {
            // A random horizontal direction. A near-zero vector cannot be normalized, so it falls
            // back to +x at the same 4-block offset.
            Vec3 side = new Vec3(random.nextGaussian(), 0, random.nextGaussian());
            focus = aim.add(side.lengthSqr() < 1.0E-4 ? new Vec3(FOCUS_OFFSET, 0, 0) : side.normalize().scale(FOCUS_OFFSET));
        }
        Vec3 toAim = aim.subtract(focus);
        double maxStep = rules().laserTrackSpeed(beamTicks);
        // The focus moves at most maxStep per tick and snaps onto the aim once within it. From 4
        // away at step 1.5, it reaches the aim on the third tick.
        focus = toAim.length() <= maxStep ? aim : focus.add(toAim.normalize().scale(maxStep));

        // Turn toward the focus.
        guardian.turnToward(focus, 20.0F);

        Vec3 head = guardian.headPosition();
        Vec3 toFocus = focus.subtract(head);
        // When the head sits on the focus there is no direction to normalize, so the guardian's
        // facing is used.
        if (toFocus.lengthSqr() < 1.0E-4) {
            toFocus = guardian.forward();
        }
        // The beam is traced FOCUS_OFFSET blocks past the focus along the same line.
        Vec3 end = head.add(toFocus.normalize().scale(toFocus.length() + FOCUS_OFFSET));
        ClipContext clip = new ClipContext(head, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, guardian);
        BlockHitResult hit = level.clip(clip);
        boolean blocked = hit.getType() == HitResult.Type.BLOCK;
        Vec3 beamEnd = blocked ? hit.getLocation() : end;
        // Covered only when the block stops the beam before it reaches the focus.
        double focusDistance = Math.max(0.0, toFocus.length() - 1.0);
        // Needs the hit more than 1 block short of the focus. With the focus 10 away, a hit closer
        // than 9 counts as cover.
        boolean covered = blocked && beamEnd.distanceToSqr(head) < focusDistance * focusDistance;

        float power = rules().laserHeat(beamTicks);
        // During a lance flash brightness is 2.0. Otherwise it is 0.5 + 0.5 × heat, so heat 1
        // gives 1.0.
        guardian.setBeam(head, beamEnd, flash > 0 ? 2.0F : 0.5F + 0.5F * power);
        if (flash > 0) {
            flash--;
        }

        // Damage everything along the beam.
        burn(level, head, beamEnd, power);

        // beamTicks is incremented only at the end of the tick, so blasts land on beam ticks 0, 4,
        // 8, and so on.
        if (covered && beamTicks % BLAST_INTERVAL == 0) {
            // Blast the cover; block damage follows the mobGriefing rule.
            boolean destroy = level.getGameRules().get(GameRules.MOB_GRIEFING);
            level.explode(guardian, beamEnd.x, beamEnd.y, beamEnd.z, BLAST_POWER, false, destroy ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
        }

        // Build up the lance while the focus stays on the uncovered target.
        updateLance(level, aim, covered);

        // Counted after all effects, so the first beam tick runs with beamTicks 0.
        if (++beamTicks >= duration) {
            finish(true);
        }
    }

    private boolean selectTarget() {
        // Keep the current target while it is valid, otherwise pick a random one from the target options.
        if (target != null && isValidTarget(target)) {
            return true;
        }
        List<Player> options = guardian.targetOptions();
        if (options.isEmpty()) {
            return false;
        }
        target = options.get(random.nextInt(options.size()));
        // A new target restarts the focus offset and the lock build-up.
        focus = null;
        lock = 0;
        return true;
    }

    private void burn(ServerLevel level, Vec3 head, Vec3 end, float power) {
        // A coarse box for the entity query. The clip tests below decide actual hits.
        AABB area = new AABB(head, end).inflate(1.5);
        DamageSource source = GuardianDamage.laser(guardian);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area)) {
            if (entity == guardian) {
                continue;
            }
            if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            // Require the beam to geometrically pass the entity, not just be in its neighborhood.
            if (entity.getBoundingBox().inflate(0.6).clip(head, end).isEmpty()) {
                continue;
            }
            // Reset invulnerability so the beam damages every tick.
            entity.invulnerableTime = 0;
            entity.hurtServer(level, source, rules().laserDamage(power));
        }
        // Crystals along the beam take damage too.
        for (GuardianCrystal crystal : level.getEntitiesOfClass(GuardianCrystal.class, area)) {
            // Crystals get a wider hit margin than living entities. Their invulnerability is not
            // reset.
            if (crystal.getBoundingBox().inflate(1.0).clip(head, end).isPresent()) {
                crystal.hurtServer(level, source, rules().laserDamage(power));
            }
        }
    }

    /** Builds lock while the focus stays on the uncovered target, then strikes a lance and resets. */
    private void updateLance(ServerLevel level, Vec3 aim, boolean covered) {
        // Lock grows by 1 per tick within 1.5 blocks of an uncovered aim. Otherwise it decays by
        // 2, never below 0.
        if (!covered && focus.distanceToSqr(aim) <= 1.5 * 1.5) {
            lock++;
        } else {
            lock = Math.max(0, lock - 2);
        }
        if (lock < rules().laserLanceTicks()) {
            return;
        }
        // Resetting to a negative value means the next lance needs twice laserLanceTicks of lock.
        // At 40 that is 80 ticks, from -40 up to 40.
        lock = -rules().laserLanceTicks();
        flash = LANCE_FLASH;
        DamageSource source = GuardianDamage.laser(guardian);
        target.invulnerableTime = 0;
        // Damage scales with the target's max health, not a fixed amount.
        target.hurtServer(level, source, target.getMaxHealth() * rules().laserLanceFraction());
        GuardianSounds.play(level, target.getX(), target.getY(), target.getZ(), "guardian_discharge", 6.0F, 1.3F, 128.0);
        DraconicGuardian.impactEffect(level, target.position().add(0, 1.0, 0), 6);
    }

    @Override
    public void clientTick() {
        super.clientTick();
        // Beam particles every client tick while the synced beam power is positive.
        float laser = guardian.beamPower();
        // beamPower is synced from setBeam on the server. Zero means no beam.
        if (laser > 0.0F) {
            Vec3 g = guardian.position();
            org.joml.Vector3fc s = guardian.beamStart();
            org.joml.Vector3fc e = guardian.beamEnd();
            GuardianClientHooks.get().spawnBeamParticles(g.add(s.x(), s.y(), s.z()), g.add(e.x(), e.y(), e.z()), laser);
        }
        // Starts once per run of the phase, since init() resets the flag. The sound stops when
        // isEnded reports true.
        if (isCharged() && !soundStarted) {
            soundStarted = true;
            GuardianClientHooks.get().playBeamSound(guardian, () -> 0.6 + Math.min(1.0, guardian.beamPower()), this::isEnded);
        }
    }
}
