package net.calvolor.draconicnext.common.guardian.phase;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.ShieldHit;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;

import org.jspecify.annotations.Nullable;

/**
 * One behavioral state of the Draconic Guardian. An instance is entered
 * once, ticked until it ends its own activation, then replaced.
 * <p>
 * A phase describes where the body wants to be through
 * {@link #targetLocation()} and the steering parameters.
 */
public abstract class GuardianPhaseInstance {

    protected final DraconicGuardian guardian;
    /**
     * Each instance has its own random source, so client and server instances roll different
     * values.
     */
    protected final RandomSource random = RandomSource.create();

    protected GuardianPhaseInstance(DraconicGuardian guardian) {
        this.guardian = guardian;
    }

    /**
     * The state this instance represents.
     */
    public abstract GuardianPhase type();

    /**
     * Whether the Guardian is suspended in midair during this state, as
     * defined by its {@link GuardianPhase}.
     */
    public boolean hovering() {
        return this.type().hovering();
    }

    /**
     * Called once when the state is entered.
     */
    public void init() {
    }

    /**
     * Called once when the state ends.
     */
    public void end() {
    }

    /**
     * Server tick.
     */
    public void serverTick(ServerLevel level) {
    }

    /**
     * Client tick.
     */
    public void clientTick() {
    }

    public void globalServerTick() {
    }

    /**
     * A point the Guardian wants to fly to, or {@code null} for none.
     */
    public @Nullable Vec3 targetLocation() {
        return null;
    }

    /**
     * Default steering parameters, overridable per phase.
     */
    public double cruiseSpeed() {
        return 1.7D;
    }

    public double acceleration() {
        return 0.15D;
    }

    public float turnRate() {
        return 4.5F;
    }

    public double climbRate() {
        return 0.9D;
    }

    public double arrivalRadius() {
        return 0.0D;
    }

    /**
     * Called when the Guardian is hit. Phases that ignore damage leave
     * this empty.
     */
    public void onDamaged(DamageSource source, ShieldHit hit) {
    }

    /**
     * Receives a synced action value, so client and server can share
     * choices made on one side.
     */
    public void handleSync(int func, int value) {
    }

    /**
     * Hands a player to the phase from outside.
     */
    public void setTarget(@Nullable Player player) {
    }

    /**
     * Whether the Guardian is immune to damage in this state.
     */
    public boolean invulnerable() {
        return false;
    }

    /**
     * End this activation and circle again. Attacks report their outcome
     * to the controller first.
     */
    protected void finish(boolean success) {
        // Only the server changes phase.
        if (this.guardian.level().isClientSide()) {
            return;
        }
        // Only attack phases report an outcome.
        if (this.type().attack()) {
            this.guardian.controller().attackFinished(this.type(), success);
        }
        this.guardian.phases().set(GuardianPhase.CIRCLE);
    }

    /**
     * Whether the activation should stop without finishing its own work.
     */
    public boolean isEnded() {
        // An activation ends once another instance is current, the entity is removed, or health is
        // at or below zero.
        return this.guardian.phases().current() != this
            || this.guardian.isRemoved()
            || this.guardian.getHealth() <= 0.0F;
    }

    /**
     * Whether a phase should keep tracking the given entity. Players are
     * judged by aggro; other entities only by validity and range.
     */
    public boolean isValidTarget(@Nullable LivingEntity entity) {
        if (entity instanceof Player player) {
            // Players are judged only by aggro, with no alive, level or range check here.
            return this.guardian.isAgroTarget(player);
        }
        // The range is 300 blocks, compared squared to avoid a square root.
        return entity != null && entity.isAlive()
            && entity.level() == this.guardian.level()
            && entity.distanceToSqr(this.guardian) < 300.0D * 300.0D;
    }

    /**
     * Where to aim to intercept a moving target, under simple constant-
     * velocity prediction. Capped at two seconds of travel so a fast
     * target cannot pull the aim too far.
     * <p>
     * Aims at the center of the body's hitbox rather than the eyes.
     */
    protected static Vec3 lead(LivingEntity target, Vec3 from, double speed) {
        Vec3 at = target.getBoundingBox().getCenter();
        // Speed has a floor of 0.1 to avoid dividing by zero. The 40-tick cap means a target 60
        // blocks away at speed 1.5 is led by 40 ticks, not 40.
        double time = Math.min(40.0D, at.distanceTo(from) / Math.max(0.1D, speed));
        Vec3 motion = target.getDeltaMovement();
        // Downward motion is clamped to -0.5 and halved. A target falling at 1 block per tick over
        // 40 ticks is led only 10 blocks down.
        return at.add(motion.x * time, Math.max(-0.5D, motion.y) * time * 0.5D, motion.z * time);
    }
}
