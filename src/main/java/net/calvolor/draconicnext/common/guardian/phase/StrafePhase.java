/*
 * Flies the guardian toward an exit point and fires bolts at random spots below and around it
 * every third tick. The exit is planned once, on the first server tick after init. It lies 36
 * blocks past the nearest target, on the line from the guardian to that player, or 70 blocks
 * across the arena when there is no target. It is passed through GuardianLeash.goal when an arena
 * origin exists. targetLocation hands the exit to the flight code, and the phase finishes within
 * 12 blocks of it or after 80 ticks, whichever comes first.
 */
package net.calvolor.draconicnext.common.guardian.phase;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianLeash;
import net.calvolor.draconicnext.common.guardian.GuardianProjectile;
import net.calvolor.draconicnext.common.guardian.GuardianSounds;

import org.jspecify.annotations.Nullable;

/**
 * Flies a chord past the nearest player while firing projectiles downwards.
 */
public class StrafePhase extends GuardianPhaseInstance {

	/**
	 * Upper bound on the phase length, so an exit the guardian never reaches still ends the strafe
	 * after 80 ticks.
	 */
	private static final int MAX_TICKS = 80;
	private static final int FIRE_INTERVAL = 3;
	/**
	 * Used both as the overshoot past the player and as the width of the firing scatter, which
	 * spreads aim points ±18 blocks in x and z.
	 */
	private static final double PAST = 36;

	/**
	 * Null means no plan yet; init clears it so a reused instance plans again.
	 */
	private @Nullable Vec3 exit;
	private int ticks;

	public StrafePhase(final DraconicGuardian guardian) {
		super(guardian);
	}

	@Override
	public GuardianPhase type() {
		return GuardianPhase.STRAFE;
	}

	@Override
	public void init() {
		this.exit = null;
		this.ticks = 0;
	}

	@Override
	public void serverTick(final ServerLevel level) {
		// Planning happens on the first tick rather than in init, so targetLocation returns null
		// between init and that tick.
		if (this.exit == null) {
			this.exit = this.planChord();
			if (this.guardian.arenaOrigin() != null) {
				this.exit = GuardianLeash.goal(this.exit, this.guardian.arenaOrigin());
			}
		}

		this.ticks++;
		// ticks is incremented first, so bolts fire on ticks 3, 6, 9 and so on, about 26 bolts
		// over the full 80 ticks.
		if (this.ticks % FIRE_INTERVAL == 0) {
			final Vec3 mouth = this.guardian.mouth();
			// The aim point is 14 to 30 blocks below the guardian's position, scattered
			// horizontally within the PAST-wide square.
			final Vec3 aim = this.guardian.position().add(
					(this.random.nextDouble() - 0.5) * PAST,
					-14 - this.random.nextDouble() * 16,
					(this.random.nextDouble() - 0.5) * PAST);
			// Direction is the vector from the mouth to the aim point, so each bolt heads at its
			// aim regardless of the guardian's facing.
			GuardianProjectile.fire(level, this.guardian, mouth, aim.subtract(mouth), aim, DraconicGuardian.BOLT_POWER, DraconicGuardian.BOLT_RADIUS);
			// The sound plays on every ninth tick, which is every third bolt, with pitch between
			// 0.85 and 1.15.
			if (this.ticks % (FIRE_INTERVAL * 3) == 0) {
				GuardianSounds.play(level, this.guardian.getX(), this.guardian.getY(), this.guardian.getZ(),
						SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 5, 0.85F + this.random.nextFloat() * 0.3F, 128);
			}
		}

		// 144 is 12 squared, so this compares against a 12-block radius without a square root;
		// both exits finish the phase the same way.
		if (this.guardian.position().distanceToSqr(this.exit) < 144) {
			this.finish(true);
		} else if (this.ticks >= MAX_TICKS) {
			this.finish(true);
		}
	}

	/**
	 * Scans targetOptions for the smallest squared distance; on ties the first player seen is
	 * kept.
	 */
	private Vec3 planChord() {
		final BlockPos origin = this.guardian.arenaOrFallback();
		Player nearest = null;
		double best = Double.MAX_VALUE;
		for (final Player player : this.guardian.targetOptions()) {
			final double distance = player.distanceToSqr(this.guardian);
			if (distance < best) {
				best = distance;
				nearest = player;
			}
		}

		if (nearest != null) {
			Vec3 across = new Vec3(nearest.getX() - this.guardian.getX(), 0, nearest.getZ() - this.guardian.getZ());
			// If the player is directly above or below, the horizontal offset is near zero and
			// cannot be normalized, so the guardian's forward vector is used instead. Example:
			// guardian at x=0, z=0 and player at x=10, z=0 gives across=(1,0,0) and an exit at
			// x=46, z=0.
			across = across.lengthSqr() < 0.0001 ? this.guardian.forward() : across.normalize();
			final double x = nearest.getX() + across.x * PAST;
			final double z = nearest.getZ() + across.z * PAST;
			// The exit height is at least 14 above the player and at least 10 above the ground at
			// the exit.
			return new Vec3(x, Math.max(nearest.getY() + 14, this.guardian.groundAt(x, z) + 10), z);
		}

		final double cx = origin.getX() + 0.5;
		final double cz = origin.getZ() + 0.5;
		// Adding PI turns the angle from arena centre to guardian into the opposite side, jittered
		// by ±0.3 radians. A guardian due east of the centre gets an exit about 70 blocks due west
		// of it.
		final double angle = Math.atan2(this.guardian.getZ() - cz, this.guardian.getX() - cx)
				+ Math.PI + (this.random.nextDouble() - 0.5) * 0.6;
		final double x = cx + Math.cos(angle) * 70;
		final double z = cz + Math.sin(angle) * 70;
		return new Vec3(x, Math.max(origin.getY() + 22, this.guardian.groundAt(x, z) + 10), z);
	}

	@Override
	public @Nullable Vec3 targetLocation() {
		return this.exit;
	}

	@Override
	public double cruiseSpeed() {
		return 3.2;
	}

	@Override
	public double acceleration() {
		return 0.25;
	}

	@Override
	public float turnRate() {
		return 5;
	}

	@Override
	public double climbRate() {
		return 1;
	}

}
