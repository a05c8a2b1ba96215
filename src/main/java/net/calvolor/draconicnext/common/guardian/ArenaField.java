package net.calvolor.draconicnext.common.guardian;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/**
 * <p>A containment field around the arena. Past {@link #TRAP_FROM} fight progress, players who
 * step inside {@link #RADIUS} are held in the arena; past {@link #FLIGHT_DENIED_FROM} flight
 * above {@link #CEILING} is denied.</p>
 *
 * <p>Rules are per-player: nobody is held until they themselves set foot inside the
 * perimeter, and once held they stay held until they escape past {@link #ESCAPE}.</p>
 *
 * <p>Server state ({@link #serverTick}) is authoritative: it switches off flight above the
 * ceiling and returns held players who fall below the floor to their last safe grounded spot.
 * Client state ({@link #clientTick}) pushes the player back inward, slows elytra flight, pulls
 * down after a grace period and spawns the perimeter particles.</p>
 */
public final class ArenaField {
	/**
	 * Horizontal distance from the arena center inside which a player becomes held. It is also
	 * where the client push starts and where perimeter particles spawn.
	 */
	public static final double RADIUS = 96.0;
	/** Horizontal distance past which a held player is released. */
	public static final double ESCAPE = 140.0;
	/** Depth below the arena origin past which a held player is returned to their last safe spot. */
	public static final double FLOOR_DROP = 16.0;
	/** Height above the arena origin above which flight is denied. */
	public static final double CEILING = 6.0;
	/** Guardian fight progress at which the trap goes up. */
	public static final float TRAP_FROM = 0.40f;
	/** Guardian fight progress at which flight is denied. */
	public static final float FLIGHT_DENIED_FROM = 0.50f;

	/** Ticks airborne above the ceiling before the downward pull begins. */
	private static final int AIRBORNE_GRACE = 40;

	/** Smoke drifting inward at the perimeter. */
	private static final CustomParticleOptions TIDE_SMOKE = CustomParticleOptions.plasma(2, 0.55f, 0.45f, 3.5f, 0xFFB088FF);
	/** Occasional embers drifting inward at the perimeter. */
	private static final CustomParticleOptions TIDE_EMBER = CustomParticleOptions.plasma(0, 0.60f, 0.0f, 1.6f, 0xFFC27BFF);

	/**
	 * Players who have stood inside RADIUS while the trap is up. An entry is removed only past
	 * ESCAPE or by clear(), so being held lasts between trap ticks.
	 */
	private final Set<UUID> held = new HashSet<>();
	/** Last grounded spot inside the perimeter, the rescue point for a held player who falls below the floor. */
	private final Map<UUID, Vec3> safe = new HashMap<>();
	/**
	 * A single counter, not one per player: consecutive client ticks spent airborne above the
	 * ceiling.
	 */
	private int airborne;

	public void clear() {
		held.clear();
		safe.clear();
		airborne = 0;
	}

	/**
	 * Distance from the middle of the center block (the +0.5 offsets), ignoring height.
	 */
	private static double horizontal(Vec3 p, BlockPos center) {
		double dx = p.x - (center.getX() + 0.5);
		double dz = p.z - (center.getZ() + 0.5);
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Server-side: holds players in the arena and denies flight above the ceiling. */
	public void serverTick(DraconicGuardian guardian, GuardianFightManager fight, BlockPos center, float progress, boolean trap, boolean denyFlight) {
		if (trap && progress >= TRAP_FROM) {
			for (ServerPlayer sp : fight.trackedPlayers()) {
				if (!guardian.isAgroTarget(sp)) continue;
				UUID id = sp.getUUID();
				double d = horizontal(sp.position(), center);
				if (!held.contains(id)) {
					if (d > RADIUS) continue; // hasn't stepped inside the perimeter, not held
					held.add(id);
				}
				// A player added this tick has d <= RADIUS, so release can only happen on a later
				// tick.
				if (d > ESCAPE) {
					held.remove(id);
					continue;
				}
				// Only grounded spots inside RADIUS are stored, so a rescue never lands outside
				// the perimeter.
				if (sp.onGround() && d <= RADIUS) safe.put(id, sp.position());
				// A fall below the floor returns the player to the last spot they stood on.
				if (sp.getY() < center.getY() - FLOOR_DROP) {
					// With no stored spot, the fallback is 4 blocks above the middle of the center
					// block.
					Vec3 back = safe.getOrDefault(id, Vec3.atCenterOf(center).add(0.0, 4.0, 0.0));
					sp.teleportTo(back.x, back.y, back.z);
					// Clears the fall distance built up before the teleport, so landing at the
					// rescue spot does not turn it into fall damage.
					sp.resetFallDistance();
				}
			}
		}
	if (denyFlight && progress >= FLIGHT_DENIED_FROM) {
		for (ServerPlayer sp : fight.trackedPlayers()) {
			// Unlike the trap, this applies to every tracked player, not only agro targets or held
			// ones.
			if (sp.isCreative() || sp.isSpectator()) continue;
			// Only above the ceiling.
			if (sp.getY() > center.getY() + CEILING && sp.getAbilities().flying) {
				sp.getAbilities().flying = false;
				sp.onUpdateAbilities();
			}
		}
	}
	}

	/** Client-side: inward push, flight limits and perimeter particles for the given player. */
	public void clientTick(DraconicGuardian guardian, Player player, BlockPos center, float progress, boolean trap, boolean denyFlight, RandomSource r) {
		if (player.isCreative() || player.isSpectator()) return;
		Level level = guardian.level();

		if (trap && progress >= TRAP_FROM) {
			double d = horizontal(player.position(), center);
			// The client does not check the held set: anyone between RADIUS and ESCAPE is pushed.
			// Past ESCAPE the push stops.
			if (d > RADIUS && d < ESCAPE) {
				// Grows linearly past the radius. For example, d = 108 at progress 0.6 gives 12 /
				// 12 * 0.6 * 0.25 = 0.15 added per tick.
				double push = (d - RADIUS) / 12.0 * progress * 0.25;
				Vec3 in = new Vec3(center.getX() + 0.5 - player.getX(), 0.0, center.getZ() + 0.5 - player.getZ()).normalize().scale(push);
				player.setDeltaMovement(player.getDeltaMovement().add(in));
			}
			// Particles scattered around the perimeter: smoke on the first pass, an
			// occasional ember on the second.
			for (int i = 0; i < 2; i++) {
				double ang = r.nextDouble() * Math.PI * 2.0;
				double rr = RADIUS + r.nextGaussian() * 3.0;
				double px = center.getX() + 0.5 + Math.cos(ang) * rr;
				double pz = center.getZ() + 0.5 + Math.sin(ang) * rr;
				// Heights run from 6 below to 34 above the center.
				double py = center.getY() - 6 + r.nextDouble() * 40.0;
				boolean ember = i == 1 && r.nextInt(3) == 0;
				// The second pass spawns an ember about one time in three and otherwise nothing.
				if (i == 1 && !ember) continue;
				double s = (ember ? 0.12 : 0.08) * progress;
				level.addParticle(ember ? TIDE_EMBER : TIDE_SMOKE, true, false,
						px, py, pz, -Math.cos(ang) * s, 0.01, -Math.sin(ang) * s);
			}
		}

		if (denyFlight && progress >= FLIGHT_DENIED_FROM) {
			boolean aboveCeiling = player.getY() > center.getY() + CEILING;
			// Elytra: damp the glide and push downward while above the ceiling.
			if (aboveCeiling && player.isFallFlying()) {
				Vec3 v = player.getDeltaMovement();
				// Only upward speed is damped, so a descent is never slowed. A further 0.04 is
				// taken off every tick.
				player.setDeltaMovement(v.x * 0.85, (v.y > 0 ? v.y * 0.85 : v.y) - 0.04, v.z * 0.85);
			}
			// Airborne above the ceiling past the grace period, a growing downward pull begins.
			if (!player.onGround() && aboveCeiling) {
				if (++airborne > AIRBORNE_GRACE) {
					// The pull starts at 1/240 per tick just past the grace period and caps at
					// 120/240 = 0.5 from 160 airborne ticks on.
					double pull = Mth.clamp(airborne - AIRBORNE_GRACE, 0, 120) / 240.0;
					player.setDeltaMovement(player.getDeltaMovement().add(0.0, -pull, 0.0));
				}
			} else {
				airborne = 0;
			}
		} else {
			airborne = 0;
		}
	}
}
