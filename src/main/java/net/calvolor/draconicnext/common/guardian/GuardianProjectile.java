package net.calvolor.draconicnext.common.guardian;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The guardian's chaos bolt. It flies straight and detonates on the first block or entity it
 * meets, or on reaching the point it was aimed at. The blast hurts what it can see within its
 * radius by the guardian rules' bolt damage, as guardian fire (so it fractures crystals rather
 * than breaking them), and with mobGriefing on it breaks blocks only well above the arena floor.
 */
public class GuardianProjectile extends Entity {

	/** Flight speed in blocks per tick; the attacks lead their targets by the same figure. */
	public static final double SPEED = 2.6;

	/** Ticks a bolt flies before it fizzles out. */
	private static final int LIFETIME = 160;

	/** How close to its aim point a bolt's path must pass to detonate there. */
	private static final double AIM_TOLERANCE = 1.0;

	/** Radius of the hole a bolt blasts into blocks. */
	private static final int GRIEF_RADIUS = 3;

	private @Nullable UUID shooterId;
	private @Nullable DraconicGuardian shooter;
	private @Nullable Vec3 target;
	/** The shooter's arena origin when the bolt was fired; block damage is judged from it. */
	private @Nullable BlockPos arenaOrigin;
	private double power = DraconicGuardian.BOLT_POWER;
	private double radius = DraconicGuardian.BOLT_RADIUS;

	public GuardianProjectile(EntityType<? extends GuardianProjectile> type, Level level) {
		super(type, level);
		this.noPhysics = true;
	}

	/**
	 * Fires a bolt from {@code from} along {@code direction}. With a {@code target} it detonates
	 * on reaching that point, if nothing stops it first.
	 */
	public static void fire(ServerLevel level, DraconicGuardian shooter, Vec3 from, Vec3 direction,
			@Nullable Vec3 target, double power, double radius) {
		GuardianProjectile bolt = GuardianContent.get().projectile.get().create(level, EntitySpawnReason.MOB_SUMMONED);
		if (bolt == null) return;

		Vec3 heading = direction.lengthSqr() < 1.0E-6 ? shooter.forward() : direction.normalize();
		bolt.snapTo(from.x, from.y, from.z);
		bolt.setDeltaMovement(heading.scale(SPEED));
		bolt.shooter = shooter;
		bolt.shooterId = shooter.getUUID();
		bolt.arenaOrigin = shooter.arenaOrigin();
		bolt.target = target;
		bolt.power = power;
		bolt.radius = radius;
		level.addFreshEntity(bolt);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// nothing synced: the renderer only reads the age
	}

	@Override
	public void tick() {
		super.tick();
		Vec3 from = this.position();
		Vec3 motion = this.getDeltaMovement();

		if (this.level() instanceof ServerLevel level) {
			if (this.tickCount > LIFETIME) {
				this.discard();
				return;
			}
			Vec3 impact = this.impact(level, from, motion);
			if (impact != null) {
				this.detonate(level, impact);
				return;
			}
			Vec3 next = from.add(motion);
			if (!level.hasChunk(Mth.floor(next.x) >> 4, Mth.floor(next.z) >> 4)) {
				// Flying out of the loaded world: fizzle rather than wait in an unloaded chunk.
				this.discard();
				return;
			}
		}

		this.setPos(from.add(motion));
	}

	/** Where this tick's flight ends in a detonation, or {@code null} if it flies on. */
	private @Nullable Vec3 impact(ServerLevel level, Vec3 from, Vec3 motion) {
		Vec3 to = from.add(motion);
		Vec3 impact = null;
		double nearest = Double.MAX_VALUE;

		BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		if (block.getType() != HitResult.Type.MISS) {
			// Just short of the face, so the blast is not hidden behind the block it struck.
			Vec3 back = motion.lengthSqr() < 1.0E-6 ? Vec3.ZERO : motion.normalize().scale(0.25);
			impact = block.getLocation().subtract(back);
			nearest = from.distanceToSqr(block.getLocation());
			to = block.getLocation();
		}

		for (Entity entity : level.getEntities(this, new AABB(from, to).inflate(1.0), this::canHit)) {
			AABB box = entity.getBoundingBox().inflate(0.5);
			Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
			if (hit.isPresent()) {
				double distance = from.distanceToSqr(hit.get());
				if (distance < nearest) {
					nearest = distance;
					impact = hit.get();
				}
			}
		}

		if (this.target != null) {
			Vec3 path = to.subtract(from);
			double length = path.lengthSqr();
			double along = length < 1.0E-9 ? 0.0
					: Math.max(0.0, Math.min(1.0, this.target.subtract(from).dot(path) / length));
			Vec3 closest = from.add(path.scale(along));
			if (closest.distanceToSqr(this.target) <= AIM_TOLERANCE * AIM_TOLERANCE
					&& from.distanceToSqr(closest) < nearest) {
				impact = closest;
			}
		}

		return impact;
	}

	private boolean canHit(Entity entity) {
		return entity.isAlive()
				&& !entity.isSpectator()
				&& entity.isPickable()
				&& !this.isFriendly(entity);
	}

	/** The guardian's side: the guardian itself, its withers and its other bolts. */
	private boolean isFriendly(Entity entity) {
		return entity instanceof DraconicGuardian
				|| entity instanceof GuardianWither
				|| entity instanceof GuardianProjectile;
	}

	private void detonate(ServerLevel level, Vec3 at) {
		DraconicGuardian.impactEffect(level, at, 2);
		GuardianSounds.play(level, at.x, at.y, at.z, "guardian_explosion",
				4.0F, 0.9F + this.random.nextFloat() * 0.3F, 96.0);

		DamageSource source = GuardianDamage.projectile(this, this.shooter(level));
		AABB area = new AABB(at, at).inflate(this.radius);
		for (Entity entity : level.getEntities(this, area, this::affected)) {
			double distance = Math.sqrt(entity.distanceToSqr(at));
			if (distance >= this.radius) continue;
			double exposure = exposure(level, at, entity);
			float damage = DraconicGuardian.rules().boltDamage(distance, this.radius, this.power, exposure);
			if (damage > 0.0F) {
				entity.hurtServer(level, source, damage);
			}
			if (entity instanceof LivingEntity && exposure > 0.0) {
				// Thrown clear of the blast, harder the nearer and more exposed.
				Vec3 away = entity.position().subtract(at);
				away = away.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : away.normalize();
				double push = (1.0 - distance / this.radius) * exposure;
				entity.push(away.x * push, away.y * push + 0.1 * push, away.z * push);
				entity.hurtMarked = true;
			}
		}

		this.grief(level, at);
		this.discard();
	}

	/** What a blast hurts: living things and the fight's crystals, not the guardian's side. */
	private boolean affected(Entity entity) {
		return entity.isAlive()
				&& !entity.isSpectator()
				&& (entity instanceof LivingEntity || entity instanceof GuardianCrystal)
				&& !this.isFriendly(entity);
	}

	/** Fraction, 0..1, of the entity's box in plain sight of the blast. */
	private static double exposure(Level level, Vec3 at, Entity entity) {
		AABB box = entity.getBoundingBox().inflate(-0.05);
		Vec3[] points = {
				box.getCenter(),
				new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.maxX, box.minY, box.minZ),
				new Vec3(box.minX, box.minY, box.maxZ), new Vec3(box.maxX, box.minY, box.maxZ),
				new Vec3(box.minX, box.maxY, box.minZ), new Vec3(box.maxX, box.maxY, box.minZ),
				new Vec3(box.minX, box.maxY, box.maxZ), new Vec3(box.maxX, box.maxY, box.maxZ)
		};
		int seen = 0;
		for (Vec3 point : points) {
			ClipContext ray = new ClipContext(point, at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity);
			if (level.clip(ray).getType() == HitResult.Type.MISS) {
				seen++;
			}
		}
		return seen / (double) points.length;
	}

	/**
	 * Blasts a small hole, with mobGriefing on, where the bolt burst at least
	 * {@link net.calvolor.draconicnext.api.guardian.GuardianRules#boltGriefHeight()} blocks above
	 * the arena origin: the arena floor is spared, towers built up at the guardian are not.
	 */
	private void grief(ServerLevel level, Vec3 at) {
		if (this.arenaOrigin == null || !level.getGameRules().get(GameRules.MOB_GRIEFING)) return;
		if (at.y < this.arenaOrigin.getY() + DraconicGuardian.rules().boltGriefHeight()) return;

		BlockPos centre = BlockPos.containing(at);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		int reach = GRIEF_RADIUS * GRIEF_RADIUS;
		for (int dx = -GRIEF_RADIUS; dx <= GRIEF_RADIUS; dx++) {
			for (int dy = -GRIEF_RADIUS; dy <= GRIEF_RADIUS; dy++) {
				for (int dz = -GRIEF_RADIUS; dz <= GRIEF_RADIUS; dz++) {
					if (dx * dx + dy * dy + dz * dz > reach) continue;
					pos.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
					BlockState state = level.getBlockState(pos);
					if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F
							|| DraconicGuardian.isGuardianImmune(state)) continue;
					level.removeBlock(pos, false);
				}
			}
		}
	}

	private @Nullable DraconicGuardian shooter(ServerLevel level) {
		if (this.shooter != null && !this.shooter.isRemoved()) return this.shooter;
		if (this.shooterId == null) return null;
		this.shooter = level.getEntity(this.shooterId) instanceof DraconicGuardian guardian ? guardian : null;
		return this.shooter;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Bolts cannot be shot down.
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 256.0 * 256.0;
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		output.storeNullable("shooter", UUIDUtil.CODEC, this.shooterId);
		output.storeNullable("target", Vec3.CODEC, this.target);
		output.storeNullable("arena_origin", BlockPos.CODEC, this.arenaOrigin);
		output.putDouble("power", this.power);
		output.putDouble("radius", this.radius);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		this.shooterId = input.read("shooter", UUIDUtil.CODEC).orElse(null);
		this.shooter = null;
		this.target = input.read("target", Vec3.CODEC).orElse(null);
		this.arenaOrigin = input.read("arena_origin", BlockPos.CODEC).orElse(null);
		this.power = input.getDoubleOr("power", DraconicGuardian.BOLT_POWER);
		this.radius = input.getDoubleOr("radius", DraconicGuardian.BOLT_RADIUS);
	}
}
