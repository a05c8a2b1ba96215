package net.calvolor.draconicnext.common.guardian.phase;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.AttackDecision;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.GuardianRules;
import net.calvolor.draconicnext.api.guardian.PlanningContext;
import net.calvolor.draconicnext.api.guardian.ShieldHit;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianFightManager;

import org.jspecify.annotations.Nullable;

/**
 * Orbits the arena, drifting toward engaged players, and asks the controller
 * for an attack every tick.
 */
public class CirclePhase extends GuardianPhaseInstance {

	/* Orbit lead angle, planning radii and pull toward engaged players */
	private static final double LEAD_RADS = 0.45;
	private static final double NEAR_GUARDIAN = 36.0;
	private static final double ARENA_FLOOR = 28.0;
	private static final double FLOOR_HEIGHT = 10.0;
	private static final double PULL = 0.5;
	private static final double MAX_PULL = 28.0;
	private static final double PULL_EASE = 0.02;
	private static final double ENGAGE_RANGE = 140.0;

	/* Clearance held above the terrain directly beneath the orbit point */
	private static final double CLEARANCE = 12.0;

	/* Minimum ticks between orbit direction reversals */
	private static final int REVERSE_COOLDOWN = 200;

	private @Nullable Vec3 targetLocation;
	private int direction = 1;
	private double wave;
	private double pullX, pullZ;
	/**
	 * Half of Long.MIN_VALUE lets the first accepted hit pass the cooldown without the subtraction
	 * overflowing; Long.MIN_VALUE itself would wrap negative.
	 */
	private long lastReverse = Long.MIN_VALUE / 2;

	public CirclePhase(DraconicGuardian dragon) {
		super(dragon);
		this.wave = this.random.nextDouble() * Math.PI * 2;
	}

	@Override
	public GuardianPhase type() {
		return GuardianPhase.CIRCLE;
	}

	@Override
	public void init() {
		this.targetLocation = null;
	}

	@Override
	public void serverTick(ServerLevel level) {
		/* Ask the controller for an attack; orbit otherwise */
		AttackDecision decision = this.guardian.controller().plan(this.context());
		if (decision.attacks()) {
			this.guardian.startAttack(decision);
			// startAttack may have switched phases. Orbiting afterwards would act for a phase that
			// is no longer current.
			if (this.guardian.phases().current() != this) return; /* the attack replaced this phase */
		}

		this.orbit();
	}

	/** Snapshots the arena for the active controller. */
	private PlanningContext context() {
		GuardianFightManager fight = this.guardian.fight();
		BlockPos origin = this.guardian.arenaOrigin();
		List<Player> valid = this.guardian.targetOptions();

		int near = 0, floor = 0;
		// Stays -1 when there are no valid targets, and is passed to the controller that way.
		double nearest = -1D;
		for (Player player : valid) {
			double dist = player.distanceTo(this.guardian);
			if (nearest < 0D || dist < nearest) nearest = dist;
			if (dist <= NEAR_GUARDIAN) near++;
			if (origin != null) {
				double dx = player.getX() - (origin.getX() + 0.5);
				double dz = player.getZ() - (origin.getZ() + 0.5);
				double dy = player.getY() - origin.getY();
				// On the floor means within 28 blocks of the centre horizontally, and more than 6
				// below or less than 10 above the origin.
				if (dx * dx + dz * dz <= ARENA_FLOOR * ARENA_FLOOR
					&& dy > -6.0 && dy < FLOOR_HEIGHT) floor++;
			}
		}

		float hpFraction = this.guardian.getMaxHealth() <= 0F ? 0F
			: this.guardian.getHealth() / this.guardian.getMaxHealth();
		// Reported as 0 until the fight has counted its crystals.
		int totalCrystals = fight != null && fight.crystalsCounted() ? fight.totalCrystals() : 0;
		return new PlanningContext(near, floor, nearest, this.guardian.vendettaDistance(),
			fight != null && origin != null, this.guardian.shieldFraction(), hpFraction,
			this.guardian.aliveCrystals(), totalCrystals);
	}

	/** Picks the next orbit point ahead of the guardian, kept clear of the ground. */
	private void orbit() {
		BlockPos origin = this.guardian.arenaOrFallback();
		double cen_x = origin.getX() + 0.5, cen_z = origin.getZ() + 0.5;

		/* Keep the orbit over the active fight: the nearest player near the arena */
		Player near = this.nearestEngaged(cen_x, cen_z);
		double push_x = 0D, push_z = 0D;
		if (near != null) {
			// The orbit centre shifts halfway toward the player. A player 40 blocks out shifts it
			// 20; one 80 out would shift it 40, clamped to 28.
			push_x = (near.getX() - cen_x) * PULL;
			push_z = (near.getZ() - cen_z) * PULL;
			double pc_len = Math.sqrt(push_x * push_x + push_z * push_z);
			if (pc_len > MAX_PULL) {
				push_x *= MAX_PULL / pc_len;
				push_z *= MAX_PULL / pc_len;
			}
		}

		// Each tick closes 2% of the gap, so the centre drifts rather than jumping when the
		// nearest player changes.
		this.pullX += (push_x - this.pullX) * PULL_EASE;
		this.pullZ += (push_z - this.pullZ) * PULL_EASE;
		double orbit_x = cen_x + this.pullX, orbit_z = cen_z + this.pullZ;

		// Adding the lead angle in the orbit direction keeps the target point ahead of the
		// guardian along the circle.
		double angle = Math.atan2(this.guardian.getZ() - orbit_z, this.guardian.getX() - orbit_x)
			+ LEAD_RADS * this.direction;

		/* The orbit shape changes once all crystals are destroyed */
		boolean stripped = this.guardian.fight() != null
			&& this.guardian.fight().crystalsCounted() && this.guardian.aliveCrystals() == 0;
		GuardianRules.Point point = DraconicGuardian.rules().orbitPoint(angle, this.wave, stripped);

		double x = orbit_x + point.x();
		double z = orbit_z + point.z();
		/* Stay above the terrain below the orbit point */
		double y = Math.max(origin.getY() + point.y(), this.guardian.groundAt(x, z) + CLEARANCE);
		this.targetLocation = new Vec3(x, y, z);
	}

	/** The player nearest the guardian within range of the arena centre, or {@code null}. */
	private @Nullable Player nearestEngaged(double x, double z) {
		Player nearest = null;
		double best = Double.MAX_VALUE;
		for (Player player : this.guardian.targetOptions()) {
			double dx = player.getX() - x, dz = player.getZ() - z;
			// Candidates are filtered by horizontal distance to the arena centre, then ranked by
			// squared distance to the guardian.
			if (dx * dx + dz * dz > ENGAGE_RANGE * ENGAGE_RANGE) continue;
			double dist = player.distanceToSqr(this.guardian);
			if (dist < best) {
				best = dist;
				nearest = player;
			}
		}
		return nearest;
	}

	@Override
	public void onDamaged(DamageSource source, ShieldHit hit) {
		long now = this.guardian.level().getGameTime();
		/* Accepted hits sometimes reverse the orbit direction */
		if (hit.accepted() && now - this.lastReverse >= REVERSE_COOLDOWN
			&& this.random.nextFloat() < 0.125F) {
			this.direction = -this.direction;
			this.lastReverse = now;
		}
	}

	@Override
	public @Nullable Vec3 targetLocation() {
		return this.targetLocation;
	}

	@Override
	public double cruiseSpeed() {
		return 1.7;
	}

	@Override
	public float turnRate() {
		return 4.5F; /* a turn rather than a snap to position */
	}

	@Override
	public double climbRate() {
		return 0.5;
	}
}
