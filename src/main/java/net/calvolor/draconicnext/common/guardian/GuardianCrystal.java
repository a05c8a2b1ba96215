/*
 * Server-side crystal entity whose ward absorbs damage before the crystal can be destroyed, with
 * its ward, ward cap, fracture countdown and beam state kept in synched entity data so clients can
 * show them. Each server tick finds the fight manager through the stored UUID and does nothing
 * further while there is none or it is still spawning. Otherwise the tick rescales the ward cap to
 * the guardian's scale, counts down an active fracture with a flickering beam, or else regenerates
 * the ward and aims the beam at the arena origin. hurtServer drains the ward, resets the quiet
 * timer that regeneration reads, and destroys the crystal only when it is hit at zero ward.
 */
package net.calvolor.draconicnext.common.guardian;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.guardian.CrystalHit;
import net.calvolor.draconicnext.api.guardian.GuardianSettings;

import org.jspecify.annotations.Nullable;

/** A crystal ringing a guardian arena, protected by a regenerating ward. */
public class GuardianCrystal extends Entity {

	/**
	 * Synched values are mirrored to clients; only ward, ward cap and fracture are saved, while
	 * beam target and power are recomputed on every server tick.
	 */
	private static final EntityDataAccessor<Optional<BlockPos>> DATA_BEAM_TARGET = SynchedEntityData.defineId(GuardianCrystal.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
	private static final EntityDataAccessor<Float> DATA_WARD = SynchedEntityData.defineId(GuardianCrystal.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_WARD_MAX = SynchedEntityData.defineId(GuardianCrystal.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Float> DATA_BEAM_POWER = SynchedEntityData.defineId(GuardianCrystal.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Integer> DATA_FRACTURE = SynchedEntityData.defineId(GuardianCrystal.class, EntityDataSerializers.INT);

	/**
	 * Ticks between shield-strike sounds, so rapid hits play at most one strike sound every five
	 * ticks.
	 */
	private static final int STRIKE_SOUND_COOLDOWN = 5;

	/**
	 * Resolved to a live manager on each manager() call; while null, the crystal neither
	 * regenerates nor reports its destruction.
	 */
	private @Nullable UUID managerId;

	/**
	 * Starts at a random value so crystals differ in the phase of the sine beam pulse and in which
	 * ticks emit fracture sparks.
	 */
	public int time;
	private int soundCoolDown;
	/**
	 * Ticks since the last accepted hit, fed to ward regeneration; it starts at 100, counts up
	 * only while a manager is active and resets to 0 in hurtServer.
	 */
	private int quietTicks = 100;

	public GuardianCrystal(EntityType<? extends GuardianCrystal> type, Level level) {
		super(type, level);
		this.blocksBuilding = true;
		this.time = this.random.nextInt(100_000);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// Reads the config current at construction, so a new crystal starts with a full ward equal
		// to its cap.
		float ward = settings().crystalWard();
		builder.define(DATA_BEAM_TARGET, Optional.empty());
		builder.define(DATA_WARD, ward);
		builder.define(DATA_WARD_MAX, ward);
		builder.define(DATA_FRACTURE, 0);
		builder.define(DATA_BEAM_POWER, 1.0F);
	}

	private static GuardianSettings settings() {
		return GuardianConfig.current().settings();
	}

	public @Nullable UUID managerId() {
		return this.managerId;
	}

	public void setManagerId(@Nullable UUID managerId) {
		this.managerId = managerId;
	}

	public int fractureTicks() {
		return this.entityData.get(DATA_FRACTURE);
	}

	public boolean fractured() {
		return this.fractureTicks() > 0;
	}

	public float ward() {
		return this.entityData.get(DATA_WARD);
	}

	public float wardMax() {
		return this.entityData.get(DATA_WARD_MAX);
	}

	public float beamPower() {
		return this.entityData.get(DATA_BEAM_POWER);
	}

	public void setBeamPower(float power) {
		this.entityData.set(DATA_BEAM_POWER, power);
	}

	public @Nullable BlockPos beamTarget() {
		return this.entityData.get(DATA_BEAM_TARGET).orElse(null);
	}

	private void setWard(float ward) {
		// Clamps only at zero; the cap is not enforced here, so callers must pass values at or
		// below wardMax.
		this.entityData.set(DATA_WARD, Math.max(0F, ward));
	}

	public void setBeamTarget(@Nullable BlockPos target) {
		// Optional.ofNullable maps null to empty, so passing null clears the beam.
		if (!Optional.ofNullable(target).equals(this.entityData.get(DATA_BEAM_TARGET))) {
			this.entityData.set(DATA_BEAM_TARGET, Optional.ofNullable(target));
		}
	}

	public float wardFraction() {
		float max = this.wardMax();
		// For example, a ward of 30 under a cap of 120 gives 0.25; a cap of zero or less yields 0
		// instead of dividing.
		return max <= 0F ? 0F : Mth.clamp(this.ward() / max, 0F, 1F);
	}

	@Override
	public void tick() {
		super.tick();

		// The cooldown and clock advance on both client and server, before the server-only logic
		// below.
		if (this.soundCoolDown > 0) {
			this.soundCoolDown--;
		}

		this.time++;

		if (this.level() instanceof ServerLevel level) {
			GuardianFightManager manager = this.manager();
			// Returning early freezes regeneration and the fracture countdown until a manager
			// exists and has finished spawning.
			if (manager == null || manager.isSpawning()) {
				return;
			}

			this.quietTicks++;

			DraconicGuardian guardian = manager.guardian();
			// Falls back to scale 1.0 when the fight has no guardian.
			float max = DraconicGuardian.rules().crystalWardMax(settings(), guardian == null ? 1.0F : guardian.controller().scale());
			// A cap change keeps the same fraction: a ward of 50 under a cap of 100 becomes 100
			// when the cap moves to 200; shifts of 0.5 or less are ignored.
			if (Math.abs(max - this.wardMax()) > 0.5F) {
				float fraction = this.wardFraction();
				this.entityData.set(DATA_WARD_MAX, max);
				this.setWard(fraction * max);
			}

			// While fractured the ward does not regenerate, because the block below returns before
			// the regeneration step.
			int fracture = this.fractureTicks();
			if (fracture > 0) {
				this.entityData.set(DATA_FRACTURE, fracture - 1);

				if (this.time % 2 == 0) {
					level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 1.0, this.getZ(), 4, 0.8, 0.8, 0.8, 0.2);
				}

				// Unstable: the beam flickers toward the arena origin at random.
				this.setBeamTarget(this.random.nextInt(4) == 0 ? manager.origin() : null);
				// Gives a flicker power between 0.3 and 0.7.
				this.setBeamPower(0.3F + this.random.nextFloat() * 0.4F);

				if (this.random.nextInt(12) == 0) {
					GuardianSounds.play(level, this.getX(), this.getY(), this.getZ(), "guardian_crystal_unstable", 5F, 0.9F + this.random.nextFloat() * 0.2F, 128);
				}

				// A value of 1 means this tick sets the countdown to 0, ending the fracture.
				if (fracture == 1) {
					GuardianSounds.play(level, this.getX(), this.getY(), this.getZ(), "guardian_crystal_restore", 7F, 0.6F + this.random.nextFloat() * 0.2F, 128);
				}

				return;
			}

			float ward = this.ward();
			float regenerated = DraconicGuardian.rules().regenerateCrystalWard(
					ward,
					this.wardMax(),
					this.quietTicks,
					false
			);
			// While the ward is rising, the beam points at the origin and its power pulses between
			// 0 and 1; otherwise the beam is cleared at full power.
			if (regenerated > ward) {
				this.setWard(regenerated);
				this.setBeamTarget(manager.origin());
				this.setBeamPower(0.5F + 0.5F * Mth.sin(this.time * 0.25F));
			} else {
				this.setBeamTarget(null);
				this.setBeamPower(1.0F);
			}
		}
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		// The manager id is written only when present.
		output.putFloat("ward", this.ward());
		output.putFloat("ward_max", this.wardMax());
		output.putInt("fracture", this.fractureTicks());
		output.storeNullable("manager_id", UUIDUtil.CODEC, this.managerId);
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		// A cap that is missing, not finite or below 1 falls back to the config ward; the loaded
		// ward is then capped, so a saved ward of 150 under a cap of 120 loads as 120, and a
		// non-finite ward loads as full.
		float max = input.getFloatOr("ward_max", settings().crystalWard());
		if (!Float.isFinite(max) || max < 1F) {
			max = settings().crystalWard();
		}
		float ward = input.getFloatOr("ward", max);
		this.entityData.set(DATA_WARD_MAX, max);
		this.setWard(Float.isFinite(ward) ? Math.min(ward, max) : max);
		// A negative saved fracture count loads as 0.
		this.entityData.set(DATA_FRACTURE, Math.max(0, input.getIntOr("fracture", 0)));
		this.managerId = input.read("manager_id", UUIDUtil.CODEC).orElse(null);
	}

	@Override
	public boolean isPickable() {
		return true;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (this.isInvulnerableToBase(source) || this.isRemoved() || this.isInvulnerable()) {
			return false;
		}

		GuardianFightManager manager = this.manager();
		// The guardian's own fire is recognised only through the manager, so with no manager every
		// hit counts as foreign.
		boolean ownFire = manager != null
				&& manager.crystalHitSource(source) == CrystalHit.Source.GUARDIAN;

		float ward = this.ward();
		// At zero ward, the guardian's own fire only restarts the fracture window and reports no
		// damage; any other hit destroys the crystal.
		if (ward <= 0F) {
			if (ownFire) {
				this.fracture();
				return false;
			}

			this.destroy(level, source, amount);
			return true;
		}

		float dealt = amount;
		if (manager != null) {
			// The fight rules may fracture the crystal and scale the damage; a hit of 10 with a
			// modifier of 0.5 drains 5 ward, while without a manager the full amount applies.
			CrystalHit hit = DraconicGuardian.rules().crystalHit(
					settings(),
					manager.crystalHitSource(source),
					this.fractured()
			);
			if (hit.fracture()) {
				this.fracture();
			}
			dealt *= hit.modifier();
		}

		// Any accepted hit restarts the quiet period that regeneration depends on.
		this.quietTicks = 0;

		if (this.soundCoolDown <= 0) {
			this.soundCoolDown = STRIKE_SOUND_COOLDOWN;
			// Pitch uses the ward fraction before this hit is applied, rising from 0.6 at empty to
			// 1.2 at full.
			GuardianSounds.play(level, this.getX(), this.getY(), this.getZ(), "guardian_shield_strike", 6F, 0.6F + this.wardFraction() * 0.6F, 128);
		}

		this.setWard(ward - dealt);

		// The hit that empties the ward does not destroy the crystal; only a later hit at zero
		// ward does.
		if (this.ward() <= 0F) {
			level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 1.0, this.getZ(), 24, 0.3, 0.3, 0.3, 0.25);
			GuardianSounds.play(level, this.getX(), this.getY(), this.getZ(), "guardian_crystal_destabilize", 8F, 1.4F, 128);
		}

		return true;
	}

	/**
	 * The crystal is removed before exploding; destruction caused by an explosion adds no
	 * explosion of its own.
	 */
	private void destroy(ServerLevel level, DamageSource source, float amount) {
		this.remove(RemovalReason.KILLED);

		if (!source.is(DamageTypeTags.IS_EXPLOSION)) {
			level.explode(this, this.getX(), this.getY(), this.getZ(), 6F, false, Level.ExplosionInteraction.NONE);
		}

		// The lookup still works after removal because it depends only on the stored id and the
		// level.
		GuardianFightManager manager = this.manager();
		if (manager != null) {
			manager.onCrystalDestroyed(this, source);
		}
	}

	/**
	 * The sound plays only when the crystal is not already fractured, while each call resets the
	 * countdown to the full window, so repeated hits keep extending it.
	 */
	public void fracture() {
		if (this.fractureTicks() == 0 && this.level() instanceof ServerLevel level) {
			GuardianSounds.play(level, this.getX(), this.getY(), this.getZ(), "guardian_crystal_destabilize", 8F, 0.5F + this.random.nextFloat() * 0.2F, 128);
		}

		this.entityData.set(DATA_FRACTURE, settings().fractureWindow());
	}

	/** Discards the crystal and still reports its destruction to the fight. */
	public void killCrystal() {
		// Resolves the manager before discarding, then reports the loss with a generic damage
		// source.
		GuardianFightManager manager = this.manager();
		this.discard();
		if (manager != null && this.level() instanceof ServerLevel level) {
			manager.onCrystalDestroyed(this, level.damageSources().generic());
		}
	}

	/**
	 * Client-side calls always return null because the lookup needs a ServerLevel.
	 */
	public @Nullable GuardianFightManager manager() {
		if (this.managerId == null || !(this.level() instanceof ServerLevel level)) {
			return null;
		}

		return GuardianFights.manager(level, this.managerId);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		// While a beam target is set, the crystal also renders beyond the normal distance.
		return super.shouldRenderAtSqrDistance(distance) || this.beamTarget() != null;
	}

}
