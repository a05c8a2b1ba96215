package net.calvolor.draconicnext.common.guardian.phase;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianContent;
import net.calvolor.draconicnext.common.guardian.GuardianProjectile;
import net.calvolor.draconicnext.common.guardian.GuardianSounds;
import net.calvolor.draconicnext.common.guardian.GuardianWither;

/**
 * Charges, then summons guardian withers around the arena (up to
 * {@value MAX_WITHERS} nearby, existing ones included), waits for most of them
 * to fall, fires a spiral maelstrom of projectiles and ends with a rain of
 * projectiles across the arena.
 */
public class ConclavePhase extends ChargeUpPhase {

	/* Charge time before summoning */
	private static final int CHARGE = 80;
	/* Longest wait for the withers to fall to a third before the maelstrom, in ticks */
	private static final int WAIT_LIMIT = 30 * 50;
	private static final int MAELSTROM_TICKS = 160;
	private static final int RAIN_TICKS = 100;

	/* Cap on live withers within range, existing ones included */
	private static final int MAX_WITHERS = 12;

	private enum Stage { SUMMON, WAIT, MAELSTROM, RAIN }

	private final List<GuardianWither> summoned = new ArrayList<>();

	private Stage stage = Stage.SUMMON;
	private int toSummon;
	private int summonedCount;
	private int nextSpawn;
	private int stageTicks;
	private float spiral;

	public ConclavePhase(DraconicGuardian dragon) {
		super(dragon, CHARGE);
		this.denyFlight = true;
		this.trapPlayers = true;
	}

	@Override
	public GuardianPhase type() {
		return GuardianPhase.CONCLAVE;
	}

	@Override
	public void init() {
		super.init();
		this.summoned.clear();
		this.stage = Stage.SUMMON;
		this.nextSpawn = 0;
		this.stageTicks = 0;
		this.summonedCount = 0;
		this.spiral = this.random.nextFloat() * 360F;
		this.toSummon = 0;

		/* Server side: the rules' wither count for the fight, within the cap */
		if (!this.guardian.level().isClientSide() && this.guardian.level() instanceof ServerLevel level) {
			int existing = this.existingWithers(level).size();
			// Example: with 5 withers already nearby and a rule count of 10, 7 are summoned; with
			// 13 nearby, none are. On the client this stays 0.
			this.toSummon = Math.max(0, Math.min(MAX_WITHERS - existing,
				DraconicGuardian.rules().conclaveWithers(this.guardian.controller().fightSize())));
		}
	}

	/** Live guardian withers within 200 blocks of the guardian. */
	private List<GuardianWither> existingWithers(ServerLevel level) {
		return level.getEntitiesOfClass(GuardianWither.class,
			this.guardian.getBoundingBox().inflate(200D), LivingEntity::isAlive);
	}

	@Override
	public void serverTick(ServerLevel level) {
		super.serverTick(level);
		// Stages only run once charged, so stageTicks counts from the first charged tick.
		if (!this.isCharged()) return;
		this.stageTicks++;

		/* Drop dead withers */
		this.summoned.removeIf(wither -> !wither.isAlive());

		switch (this.stage) {
			case SUMMON -> {
				// summonedCount also counts failed creations, so a null wither cannot stall the
				// summon stage.
				if (this.summonedCount >= this.toSummon) {
					this.next(Stage.WAIT);
				} else if (--this.nextSpawn <= 0) {
					this.summon(level);
					this.nextSpawn = 6 + this.random.nextInt(5); /* gradually staggered */
				}
			}
			case WAIT -> {
				this.huntPlayers(level);
				// Integer division: 7 summoned moves on at 2 left alive. With nothing summoned it
				// moves on at once. WAIT_LIMIT (1500 ticks) caps the wait.
				if (this.summoned.size() <= this.toSummon / 3 || this.stageTicks >= WAIT_LIMIT) {
					this.next(Stage.MAELSTROM);
				} else {
					this.guardian.setYRot(this.guardian.getYRot() + 1.5F); /* hold the stand, watch them drop */
				}
			}
			case MAELSTROM -> {
				this.huntPlayers(level);
				// Fires on even ticks only, so 80 shots over the 160-tick stage.
				if (this.stageTicks % 2 == 0) this.maelstrom(level);
				if (this.stageTicks >= MAELSTROM_TICKS) this.next(Stage.RAIN);
			}
			case RAIN -> {
				// Ticks 3 to 99 fire, 33 volleys of two; finish runs at tick 100.
				if (this.stageTicks % 3 == 0) this.rain(level);
				if (this.stageTicks >= RAIN_TICKS) this.finish(true);
			}
		}
	}

	private void next(Stage stage) {
		this.stage = stage;
		// Each stage's timers and modulo checks count from zero.
		this.stageTicks = 0;
	}

	/* ----- Withers ----- */

	/** Spawns one guardian wither in a ring around the arena. */
	private void summon(ServerLevel level) {
		this.summonedCount++;
		GuardianWither wither = GuardianContent.get().wither.get().create(level, EntitySpawnReason.MOB_SUMMONED);
		// The attempt was already counted above.
		if (wither == null) return;

		BlockPos origin = this.guardian.arenaOrFallback();
		double angle = this.random.nextDouble() * Math.PI * 2;
		double distance = 30D + this.random.nextDouble() * 20D;
		double x = origin.getX() + 0.5 + Math.cos(angle) * distance;
		double z = origin.getZ() + 0.5 + Math.sin(angle) * distance;
		// 12 to 20 blocks above the origin, raised if the ground there is higher.
		double y = Math.max(origin.getY() + 12D + this.random.nextDouble() * 8D,
			this.guardian.groundAt(x, z) + 3D); /* at least 3 blocks above the ground */
		wither.snapTo(x, y, z, this.random.nextFloat() * 360F, 0F);
		wither.setCustomName(Component.translatable("entity.draconicnext.guardian_wither"));
		wither.setInvulnerableTicks(40);
		level.addFreshEntity(wither);
		wither.suppressBlockBreaking();
		this.summoned.add(wither);

		level.sendParticles(ParticleTypes.REVERSE_PORTAL, true, true,
			x, y + 1.5, z, 40, 0.6, 1.2, 0.6, 0.15);
		GuardianSounds.play(level, x, y, z, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE,
			3F, 1.2F, 160D);
	}

	/** Points each summoned wither at the nearest non-creative player within 200 blocks. */
	private void huntPlayers(ServerLevel level) {
		if (this.stageTicks % 20 != 0) return; /* once a second */
		for (GuardianWither wither : this.summoned) {
			Player nearest = level.getNearestPlayer(wither.getX(), wither.getY(), wither.getZ(),
				200D, false);
			// Creative and spectator players are filtered out before targeting.
			if (nearest != null && !nearest.isCreative() && !nearest.isSpectator())
				wither.setTarget(nearest);
		}
	}

	/* ----- Maelstrom spiral ----- */

	/** Fires along two alternating spiral arms sweeping the arena floor. */
	private void maelstrom(ServerLevel level) {
		BlockPos origin = this.guardian.arenaOrFallback();
		this.spiral += 7F;
		// Maelstrom runs only on even ticks, so stageTicks / 2 alternates parity each shot:
		// successive shots land 180 degrees apart, and the spiral turns 7 degrees per shot.
		int arm = (this.stageTicks / 2) % 2;
		double angle = Math.toRadians(this.spiral + arm * 180F);
		// The radius grows by 0.45 per tick from about 10 to just under 70, then wraps: tick 132
		// gives 69.4, tick 134 gives 10.3.
		double radius = 10D + (this.stageTicks * 0.45) % 60D;

		Vec3 point = new Vec3(origin.getX() + 0.5 + Math.cos(angle) * radius,
			origin.getY() + 1.0,
			origin.getZ() + 0.5 + Math.sin(angle) * radius);
		this.guardian.turnToward(point, 20F);

		Vec3 mouth = this.guardian.mouth();
		GuardianProjectile.fire(level, this.guardian, mouth, point.subtract(mouth),
			point, DraconicGuardian.BOLT_POWER, DraconicGuardian.BOLT_RADIUS);

		if (this.stageTicks % 8 == 0) {
			GuardianSounds.play(level, this.guardian.getX(), this.guardian.getY(), this.guardian.getZ(),
				SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE,
				6F, 0.7F + this.random.nextFloat() * 0.2F, 160D);
		}
	}

	/* ----- Projectile rain ----- */

	/** Two projectiles at random points on the arena floor within 80 blocks of its centre. */
	private void rain(ServerLevel level) {
		BlockPos origin = this.guardian.arenaOrFallback();
		Vec3 mouth = this.guardian.mouth();
		for (int i = 0; i < 2; i++) {
			double angle = this.random.nextDouble() * Math.PI * 2;
			// The square root spreads points evenly by area; a plain random distance would bunch
			// them near the centre.
			double distance = Math.sqrt(this.random.nextDouble()) * 80D; /* uniform over the disc */
			Vec3 point = new Vec3(origin.getX() + 0.5 + Math.cos(angle) * distance,
				origin.getY() + 1.0,
				origin.getZ() + 0.5 + Math.sin(angle) * distance);
			GuardianProjectile.fire(level, this.guardian, mouth, point.subtract(mouth), point, DraconicGuardian.BOLT_POWER, DraconicGuardian.BOLT_RADIUS);
		}
		this.guardian.setYRot(this.guardian.getYRot() + 4F); /* scan the arena */
	}
}
