package net.calvolor.draconicnext.common.guardian.phase;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.ShieldHit;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianDamage;
import net.calvolor.draconicnext.common.guardian.GuardianSounds;

import org.jspecify.annotations.Nullable;

/**
 * Dive: rise to a point above and beyond the target, then plunge at it.
 *
 * <p>A significant hit (more than {@link #ABORT_FRACTION} of the guardian's
 * pool while lining up) abandons the attack rather than completing it.
 *
 * <p>The strike deals {@link #DIVE_DAMAGE}. During the plunge the guardian
 * chases a fresh point 1 block above the target's current position every tick,
 * and the dive is abandoned if the gap opens well past the closest approach,
 * so an outpaced dive ends instead of chasing forever.
 */
public class DivePhase extends GuardianPhaseInstance {

	/** Damage dealt by a direct strike. */
	public static final float DIVE_DAMAGE = 150.0f;

	/** Total ticks for rise, plunge and recovery */
	private static final int MAX_TICKS = 130;
	/** Line-up cap; we normally leave earlier, once close enough to the rise point */
	private static final int LINE_UP_TICKS = 45;
	private static final int PULL_UP_TICKS = 20;

	/** Within this of the target the strike lands */
	private static final double STRIKE_RANGE = 4.5;
	/** Abandon when this far past the closest approach, i.e. we missed and cleared */
	private static final double OVERSHOOT = 20.0;

	/** A hit this large (fraction of either pool) cancels the whole dive */
	private static final float ABORT_FRACTION = 0.06f;

	private enum Stage { LINE_UP, DIVE, PULL_UP }

	private Stage stage = Stage.LINE_UP;
	private @Nullable Player target;
	private @Nullable Vec3 targetLocation;
	private int ticks;
	private int stageTicks;

	private double closest;
	/** Damage taken while lining up; the dive is abandoned once it grows too large */
	private float damageTaken;
	/** Whether the strike landed on the target */
	private boolean struck;

	public DivePhase(DraconicGuardian guardian) {
		super(guardian);
	}

	@Override
	public GuardianPhase type() {
		return GuardianPhase.DIVE;
	}

	@Override
	public void init() {
		this.stage = Stage.LINE_UP;
		this.target = null;
		this.targetLocation = null;
		this.stageTicks = 0;
		this.ticks = 0;
		this.closest = Double.MAX_VALUE;
		this.damageTaken = 0.0f;
		this.struck = false;
	}

	@Override
	public void setTarget(@Nullable Player player) {
		this.target = player;
	}

	@Override
	public void serverTick(ServerLevel level) {
		this.ticks++;
		this.stageTicks++;

		// Losing the target before pulling up ends the attack unfinished.
		if (this.stage != Stage.PULL_UP && (this.target == null || !this.isValidTarget(this.target))) {
			this.finish(false);
			return;
		}
		// ticks counts from init across all stages. Timing out still succeeds if the strike
		// landed.
		if (this.ticks > MAX_TICKS) {
			this.finish(this.struck);
			return;
		}

		switch (this.stage) {
			case LINE_UP -> {
				// Rise to a point up and out from the player, away from us.
				Vec3 out = new Vec3(this.guardian.getX() - this.target.getX(), 0, this.guardian.getZ() - this.target.getZ());
				// When the guardian is almost straight above the target the horizontal offset is
				// near zero, and normalizing it would be meaningless, so +X is used instead.
				out = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
				// The point is 22 out and 22 up, e.g. target (0,64,0) with the guardian toward +X
				// gives (22,86,0).
				this.targetLocation = this.target.position().add(out.scale(22)).add(0, 22, 0);

				boolean lined = this.guardian.position().distanceToSqr(this.targetLocation) < 144; // within 12
				if (lined || this.stageTicks >= LINE_UP_TICKS) {
					this.stage = Stage.DIVE;
					this.stageTicks = 0;
					level.playSound(null, this.guardian.getX(), this.guardian.getY(), this.guardian.getZ(),
							SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 6.0f, 1.1f);
				}
			}
			case DIVE -> {
				// Ride AT the player as they are now, so a target sprinting out
				// from a snapshotted position is always under the drop.
				this.targetLocation = this.target.position().add(0, 1, 0);
				double gap = this.guardian.headPosition().distanceTo(this.target.getBoundingBox().getCenter());
				if (gap <= STRIKE_RANGE) {
					this.strike(level, this.target);
					// Returning skips the overshoot check, since strike has already moved to
					// PULL_UP.
					return;
				}
				// Bail once the gap has opened: an outpaced dive ends, so the
				// plunge stays dodgeable instead of chasing forever.
				this.closest = Math.min(this.closest, gap);
				// closest only ever shrinks, so the gap must grow 20 past the nearest pass, e.g.
				// closest 6 and gap above 26. The first 10 ticks cannot abort.
				if (this.stageTicks > 10 && gap - this.closest > OVERSHOOT) {
					this.finish(false);
				}
			}
			case PULL_UP -> {
				// Climb back out and resume.
				this.targetLocation = this.guardian.position().add(this.guardian.forward().scale(30)).add(0, 24, 0);
				if (this.stageTicks >= PULL_UP_TICKS) {
					this.finish(true);
				}
			}
		}
	}

	/** Lands the dive on the player, knocks them along the flight path, then pulls up. */
	private void strike(ServerLevel level, Player player) {
		player.hurtServer(level, GuardianDamage.guardian(this.guardian), DIVE_DAMAGE);

		// A near-stationary guardian falls back to its facing for the knock direction.
		Vec3 momentum = this.guardian.getDeltaMovement().lengthSqr() < 1.0E-4
				? this.guardian.forward() : this.guardian.getDeltaMovement().normalize();
		player.push(momentum.x * 1.2, 1.6, momentum.z * 1.2);
		// Marks the player's new velocity to be sent to the client, so the push is actually felt.
		player.hurtMarked = true;

		DraconicGuardian.impactEffect(level, player.position(), 12);
		GuardianSounds.play(level, player.getX(), player.getY(), player.getZ(),
				SoundEvents.ENDER_DRAGON_HURT, SoundSource.HOSTILE, 6.0f, 0.6f, 96);
		GuardianSounds.play(level, player.getX(), player.getY(), player.getZ(),
				"guardian_boom", 4.0f, 1.4f, 96);

		this.struck = true;
		this.stage = Stage.PULL_UP;
		this.stageTicks = 0;
	}

	@Override
	public void onDamaged(DamageSource source, ShieldHit hit) {
		if (this.stage != Stage.LINE_UP || !hit.accepted()) {
			return;
		}
		// Shield hits count the drop from the guardian's current shield power to the shield value
		// the hit reports, while health hits count the health damage directly.
		this.damageTaken += hit.outcome() == ShieldHit.Outcome.HEALTH
				? hit.healthDamage()
				: this.guardian.getShieldPower() - hit.shield();
		// The pool follows this hit's outcome, so the running total is compared against max health
		// or max shield depending on the latest hit. With a max health of 1000, more than 60
		// aborts.
		float pool = hit.outcome() == ShieldHit.Outcome.HEALTH
				? this.guardian.getMaxHealth() : this.guardian.maxShield();
		// A notable hit during the wind-up abandons the attack.
		if (this.damageTaken > pool * ABORT_FRACTION) {
			this.finish(false);
		}
	}

	@Override
	public @Nullable Vec3 targetLocation() {
		return this.targetLocation;
	}

	@Override
	public double cruiseSpeed() {
		return this.stage == Stage.DIVE ? 3.5
				: this.stage == Stage.PULL_UP ? 2.4 : 2.2;
	}

	@Override
	public double acceleration() {
		return this.stage == Stage.DIVE ? 0.3 : 0.2;
	}

	@Override
	public float turnRate() {
		return this.stage == Stage.DIVE ? 12.0f : 7.0f; // tight plunge, loose rise
	}

	/** How fast to chase the target altitude; gentler while lining up. */
	@Override
	public double climbRate() {
		return this.stage == Stage.LINE_UP ? 1.8 : 3.2;
	}
}
