package net.calvolor.draconicnext.common.guardian.phase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.guardian.ArenaField;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianClientHooks;
import net.calvolor.draconicnext.common.guardian.GuardianContent;
import net.calvolor.draconicnext.common.guardian.GuardianFightManager;
import net.calvolor.draconicnext.common.guardian.GuardianSounds;

import org.jspecify.annotations.Nullable;

/**
 * Base for the charge-up phases. The dragon holds its position and stays
 * invulnerable while the charge builds, with particles drawn from the arena
 * core to itself; subclasses act once {@link #isCharged()} is true.
 *
 * <p>{@link #recharge(int)} re-arms the charge mid-phase. The new charge
 * length is synced to clients.
 */
public abstract class ChargeUpPhase extends GuardianPhaseInstance {

	/* Arena field run while the phase is active */
	protected final ArenaField field = new ArenaField();
	protected int requiredChargeTime;
	protected int chargeTime;
	protected int chargedTime;
	protected boolean trapPlayers;
	protected boolean denyFlight;

	/* Base charging duration */
	private final int initialChargeTime;
	/* Timer and length for the client-side radiant pulse while charging */
	private int chargePulseTimer;
	private int chargePulseLength;
	/* The point the dragon is held at, taken from its position on the first tick */
	private @Nullable Vec3 chargePosition;

	/* Bumped on every (re)charge so stale locally-played loops stop themselves */
	private int chargeCycle;
	/* Client-only: the charge cycle whose loop is already playing, or -1 */
	private int chargeSoundCycle = -1;
	/* Whether this is the phase's first charge rather than a recharge */
	private boolean firstCharge;

	/** Ticks before the release at which the final warning sounds. */
	private static final int CHARGE_WARNING_TIME = 34;

	/** Range within which players hear and see the charge-up. */
	private static final double CHARGE_WARNING_RANGE = 224.0;

	protected ChargeUpPhase(DraconicGuardian dragon, int chargeTime) {
		super(dragon);
		this.initialChargeTime = chargeTime;
		this.requiredChargeTime = chargeTime;
	}

	@Override
	public void init() {
		/* Reset to charging, invulnerable while it all builds */
		this.requiredChargeTime = this.initialChargeTime;
		this.chargeTime = 0;
		this.chargedTime = 0;
		this.chargePulseTimer = 0;
		// The server tick re-takes the anchor from the guardian's current position.
		this.chargePosition = null; /* re-anchor wherever phasing stopped us */
		/* Each charge-up phase runs its own real-time loop */
		this.chargeCycle++;
		this.firstCharge = true;

		this.field.clear();
	}

	@Override
	public void end() {
		this.field.clear();
	}

	/**
	 * Re-arm the charge mid-phase. The meter (and any locally-playing hum)
	 * resets and the build-up runs again.
	 */
	protected void recharge(int time) {
		// A length of at least 1 keeps the release reachable. With 0, the first advance would bump
		// chargedTime instead, and the release check would never pass.
		this.requiredChargeTime = Math.max(1, time);
		this.chargeTime = 0;
		this.chargedTime = 0;
		this.chargeCycle++; /* restarts the real-time hum */
		this.firstCharge = false; /* no announcement, quieter final warning */
		// Only the server sends the sync; the client applies the same reset in handleSync without
		// resending it.
		if (!this.guardian.level().isClientSide()) {
			this.guardian.sendPhaseSync(SYNC_RECHARGE, this.requiredChargeTime);
		}
	}

	/** Phase sync sub-id: start a fresh charge of the given length. */
	protected static final int SYNC_RECHARGE = 0;

	@Override
	public void handleSync(int sub, int value) {
		if (sub == SYNC_RECHARGE) {
			// Same clamp and resets as recharge, so client and server agree on the new length.
			this.requiredChargeTime = Math.max(1, value);
			this.chargeTime = 0;
			this.chargedTime = 0;
			this.chargeCycle++;
			this.firstCharge = false;
		}
	}

	/** Counts up the charge, then the time spent fully charged. */
	private void advanceCharge() {
		if (this.chargeTime < this.requiredChargeTime)
			this.chargeTime++;
		else
			this.chargedTime++;
	}

	@Override
	public void serverTick(ServerLevel level) {
		// Set on the first server tick after init. On the client it stays null, because only
		// serverTick assigns it.
		if (this.chargePosition == null)
			this.chargePosition = this.guardian.position();

		/* Announce the first charge before any ticking is registered */
		if (this.chargeTime == 0 && this.chargedTime == 0 && this.firstCharge) {
			this.announce(level);
		}

		// Shared by server and client ticks, so both sides count the charge the same way without a
		// per-tick sync.
		this.advanceCharge();

		/* Final warning 34 ticks before release, or at once if the charge is shorter */
		int remaining = this.requiredChargeTime - this.chargeTime;
		// Measured after this tick's advance. With a length of 80 the warning plays when
		// chargeTime reaches 46. A length under 34 warns on its first tick instead (length 20:
		// remaining 19). A length of 1 never warns, because remaining is already 0.
		if (remaining == CHARGE_WARNING_TIME
			|| remaining > 0 && remaining < CHARGE_WARNING_TIME && this.chargeTime == 1) {
			this.finalWarning(level);
		}

		/* Charge complete: release effects */
		if (this.chargeTime == this.requiredChargeTime && this.chargedTime == 0) {
			this.release(level);
		}

		/* Face the nearest player while charging and run the arena field */
		if (!this.isCharged())
			this.watchNearest(level);
		GuardianFightManager fight = this.guardian.fight();
		BlockPos origin = this.guardian.arenaOrigin();
		// The arena field only runs when both a fight manager and an arena origin exist.
		if (fight != null && origin != null)
			this.field.serverTick(this.guardian, fight, origin, (float) this.getChargeProgress(),
				this.trapPlayers, this.denyFlight);
	}

	/** The localised activation warning, broadcast on the action bar. */
	protected String warningKey() {
		// Locale.ROOT keeps the key the same whatever the server's default locale is.
		return "msg.draconicnext.guardian.charge." + this.type().name().toLowerCase(Locale.ROOT);
	}

	/** Players close enough around the Draconic Guardian to hear and see the charge-ups. */
	private List<ServerPlayer> listeners(ServerLevel level) {
		List<ServerPlayer> near = new ArrayList<>();
		for (ServerPlayer player : level.players())
			if (!player.isSpectator() && player.distanceToSqr(this.guardian) <= CHARGE_WARNING_RANGE * CHARGE_WARNING_RANGE)
				near.add(player);
		return near;
	}

	/** Announces the start of the first charge. */
	private void announce(ServerLevel level) {
		GuardianSounds.play(level, this.guardian.getX(), this.guardian.getY(), this.guardian.getZ(),
			SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 10.0F,
			0.7F, CHARGE_WARNING_RANGE);
		Component message = Component.translatable(this.warningKey())
			.withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
		for (ServerPlayer player : this.listeners(level)) {
			// Played at each listener's own position with a range of 4, so every nearby player
			// hears it up close.
			GuardianSounds.play(level, player.getX(), player.getY(), player.getZ(),
				SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.2F, 0.6F, 4.0F);
			// The second argument sends the message to the action bar rather than to chat.
			player.sendSystemMessage(message, true);
		}
	}

	/** 34 ticks before the release: the warning sound, louder and lower on the first charge. */
	private void finalWarning(ServerLevel level) {
		for (ServerPlayer player : this.listeners(level)) {
			GuardianSounds.play(level, player.getX(), player.getY(), player.getZ(),
				SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE,
				this.firstCharge ? 1.6F : 0.9F, this.firstCharge ? 0.8F : 1.1F,
				CHARGE_WARNING_RANGE / 56.0F);
		}
	}

	/** Release sounds and flash at full charge. */
	private void release(ServerLevel level) {
		double x = this.guardian.getX(), y = this.guardian.getY(), z = this.guardian.getZ();
		if (this.firstCharge) {
			GuardianSounds.play(level, x, y, z, "guardian_boom", 12.0F, 0.8F, CHARGE_WARNING_RANGE);
			GuardianSounds.play(level, x, y, z, SoundEvents.ENDER_DRAGON_GROWL,
				SoundSource.HOSTILE, 12.0F, 0.9F, CHARGE_WARNING_RANGE);
		} else {
			/* Recharge done — discharge snap */
			GuardianSounds.play(level, x, y, z, "guardian_discharge", 8.0F, 1.3F,
				CHARGE_WARNING_RANGE);
		}
		level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFE060FF),
			true, true, x, y, z, 1, 0D, 0D, 0D, 0D);
	}

	/** Keep the motionless dragon facing the nearest player. */
	private void watchNearest(ServerLevel level) {
		Player target = level.getNearestPlayer(this.guardian.getX(), this.guardian.getY(),
			this.guardian.getZ(), CHARGE_WARNING_RANGE, false);
		if (target != null && target.isAlive())
			this.guardian.turnToward(target.position(), 6F);
	}

	@Override
	public void clientTick() {
		this.advanceCharge();

		BlockPos origin = this.guardian.arenaOrigin();
		Player local = GuardianClientHooks.get().localPlayer();
		// The counter has already advanced above, so a client out of range still keeps its charge
		// progress current.
		if (origin == null || local == null
			|| local.distanceToSqr(this.guardian) > CHARGE_WARNING_RANGE * CHARGE_WARNING_RANGE)
			return;
		Level level = this.guardian.level();
		float progress = (float) this.getChargeProgress();

		/* Charge sounds and effects while building */
		if (!this.isCharged()) {
			/* One hum per charge cycle, resolving the pitch from the real-time charge progress */
			if (this.chargeSoundCycle != this.chargeCycle) {
				this.chargeSoundCycle = this.chargeCycle;
				final int cycle = this.chargeCycle;
				GuardianClientHooks.get().playChargeSound(this.guardian, this::getChargeProgress,
					() -> this.isEnded() || this.isCharged() || this.chargeCycle != cycle); /* auto-stops its charging cycle */
			}

			/* Radiant beat pulses that quicken with the build */
			if (this.chargePulseTimer <= 0) {
				// The pulse interval shrinks as the charge builds: 14 ticks at progress 0, 9 at
				// 0.5, never under 4. The pitch rises from 0.9 to 1.8.
				this.chargePulseTimer = this.chargePulseLength = Math.max(4, (int) (14F - progress * 10F));
				level.playLocalSound(this.guardian.getX(), this.guardian.getY(), this.guardian.getZ(),
					GuardianContent.get().sound("guardian_crystal_beam"), SoundSource.HOSTILE,
					48F, 0.9F + progress * 0.9F, false);
				
				/* Particle siphon when the renderer doesn't draw one */
				if (!GuardianClientHooks.get().drawsChargeSiphon())
					this.siphonParticles(origin);
			} else {
				this.chargePulseTimer--;
			}
		} else if (this.chargePulseTimer > 0) {
			this.chargePulseTimer--;
		}

		/* Client side of the arena field */
		if (this.isValidTarget(local))
			this.field.clientTick(this.guardian, local, origin, progress,
				this.trapPlayers, this.denyFlight, this.random);
	}

	/* ----- Charge animation ----- */

	/** Particles along the straight line from the arena core to the charging dragon. */
	private void siphonParticles(BlockPos origin) {
		// The +0.5 offsets aim at the centre of the core block.
		double sx = origin.getX() + 0.5;
		double sy = origin.getY() + 0.5;
		double sz = origin.getZ() + 0.5;
		for (int i = 0; i < 28; i++) {
			/* Random point along the line */
			double t = this.random.nextDouble();
			double px = sx + (this.guardian.getX() - sx) * t;
			double py = sy + (this.guardian.getY() - sy) * t;
			double pz = sz + (this.guardian.getZ() - sz) * t;
			this.guardian.level().addParticle(ParticleTypes.PORTAL, true, true,
				px, py, pz, 0D, 0.15D, 0D);
		}
	}

	/** 0 to 1 between client beat pulses — read by renderers for a radiant bloom. */
	public float animState() {
		// Example: a timer of 7 in a 14-tick pulse gives 0.5. A zero length returns 0 rather than
		// dividing.
		return this.chargePulseTimer > 0 && this.chargePulseLength > 0
			? (float) this.chargePulseTimer / this.chargePulseLength : 0F;
	}

	/** 0 to 1 through the charging period; 1 if the required time is not positive. */
	public double getChargeProgress() {
		// recharge clamps the length to 1 or more, but the constructor's length is not clamped,
		// hence this guard.
		return this.requiredChargeTime <= 0 ? 1.0
			: Math.min(1.0, (double) this.chargeTime / this.requiredChargeTime);
	}

	public boolean isCharged() {
		return this.chargeTime >= this.requiredChargeTime;
	}

	@Override
	public boolean invulnerable() {
		// The guardian takes no damage until the charge completes.
		return !this.isCharged();
	}

	@Override
	public @Nullable Vec3 targetLocation() {
		return this.chargePosition;
	}
}
