/*
 * Runs and draws the client-side effects of the celestial manipulator. Each client tick, tick
 * keeps one Effects object on the block entity and ages its sparks. It then picks the weather
 * path, the time-warp path or the idle path. The first two rebuild the orbs through start when
 * their kind, count or sound does not match, and then place every orb from the timer. Each frame,
 * extractRenderState packs the orbs into 16-float records relative to the block position, along
 * with the spark data. submit reads those records back to draw orbs, bolts and sparks.
 */
package net.calvolor.draconicnext.common.machines.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.machines.CelestialManipulatorBlockEntity;
import net.calvolor.draconicnext.common.machines.MachinesContent;

/**
 * Client-side effects of the celestial manipulator: orbs, bolts, sparks and a loop sound for the
 * weather ritual and the time warp. Ticked from the block entity.
 */
public final class CelestialManipulatorRenderer implements BlockEntityRenderer<CelestialManipulatorBlockEntity, CelestialManipulatorRenderer.State> {
	/** Orb radius at scale 1. */
	static final float ORB_RADIUS = 0.32F;

	/**
	 * Loop sound of the weather ritual; it starts at volume 0.01 and is then driven by stage3 in
	 * weather.
	 */
	private static final SoundEvent CHARGE_LOOP = DEEffects.ELECTRIC_BUZZ;

	/** Looping sound that stops itself after 20 ticks without an update. */
	static final class LoopSound extends AbstractTickableSoundInstance {
		/**
		 * Ticks since the last update call; update resets it, so only a sound that stops being
		 * updated runs out.
		 */
		private int idle;

		LoopSound(SoundEvent event) {
			super(event, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
			// The sound repeats until stop is called, either by kill or by the idle timeout in
			// tick.
			this.looping = true;
		}

		void update(Vec3 pos, float volume, float pitch) {
			this.idle = 0;
			this.x = pos.x;
			this.y = pos.y;
			this.z = pos.z;
			this.volume = volume;
			this.pitch = pitch;
		}

		void kill() {
			stop();
		}

		@Override
		public void tick() {
			// idle counts 1, 2, … after each update, so stop fires on the 21st tick with no
			// update.
			if (++this.idle > 20) {
				stop();
			}
		}
	}

	/** One rendered orb with its interpolation, colour and bolt state. */
	static final class Orb {
		/**
		 * Each orb has its own generator for its starting spin and its per-tick bolt seeds.
		 */
		final Random random = new Random();
		Vec3 pos;
		Vec3 prevPos;
		Vec3 focus;
		Vec3 link;
		float spin = this.random.nextFloat() * 360.0F;
		/**
		 * Subtracted once per step, and also scaled by partialTick in extractRenderState so the
		 * spin turns smoothly between ticks.
		 */
		float spinRate = -1.0F;
		float scale = 1.0F;
		float red = 0.1F;
		float green = 0.1F;
		float blue = 1.0F;
		float alpha = 1.0F;
		boolean bolts = true;
		/**
		 * Re-rolled on every step, so the bolts change shape each tick; extractRenderState splits
		 * it into two float bit patterns.
		 */
		long boltSeed;

		Orb(Vec3 start) {
			// All three start at the same point, so the first frame interpolates without motion.
			this.prevPos = this.pos = this.focus = start;
		}

		/** Advances one client tick: new bolt seed, spin and a trail spark. */
		void step(Effects effects) {
			// Callers assign pos after step, so prevPos must be saved first; extractRenderState
			// lerps from prevPos to pos.
			this.prevPos = this.pos;
			this.boltSeed = this.random.nextLong();
			this.spin += this.spinRate;
			// The trail spark spawns where the orb was before the caller moves it.
			effects.sparks.add(DEEffects.Spark.sub(effects.random, this.pos, 0.8F));
		}
	}

	/** Spark colour close to the focus. */
	private static final float[] HEART = {0.25F, 0.5F, 1.0F};
	/** Spark colour far from the focus. */
	private static final float[] OUTER = {0.72F, 0.28F, 1.0F};

	/**
	 * t is 0 within 1.5 of the focus and 1 from 6 onward, then eased. For example, a distance of
	 * 3.75 gives t = 0.5, which eases to 0.5, so red = 0.485. A null focus gives the OUTER colour.
	 */
	static void tint(DEEffects.Spark spark, Vec3 pos, Vec3 focus) {
		float t = focus == null ? 1.0F : (float) Math.clamp((pos.distanceTo(focus) - 1.5) / 4.5, 0.0, 1.0);
		t = t * t * (3.0F - 2.0F * t);
		spark.red = Mth.lerp(t, HEART[0], OUTER[0]);
		spark.green = Mth.lerp(t, HEART[1], OUTER[1]);
		spark.blue = Mth.lerp(t, HEART[2], OUTER[2]);
	}

	/** Weather launch debris: starts at its orb and is tinted by its distance to the focus. */
	static final class OuterSpark extends DEEffects.Spark {
		private final Vec3 focus;

		OuterSpark(Random random, Vec3 start, Vec3 focus, float scale) {
			super(random, start);
			this.focus = focus;
			// A throwaway sub spark supplies the launch motion and lifetime, while this spark
			// keeps its own scale and focus tint.
			DEEffects.Spark launch = DEEffects.Spark.sub(random, start, scale);
			this.mx = launch.mx;
			this.my = launch.my;
			this.mz = launch.mz;
			this.maxAge = launch.maxAge;
			this.scale = scale;
			baseScale(scale);
			tint(this, start, focus);
		}

		@Override
		protected void update() {
			super.update();
			// Recoloured on each update as it moves away from the focus.
			tint(this, new Vec3(this.x, this.y, this.z), this.focus);
		}
	}

	/** Swirls toward a target orb, accelerating as it nears, and vanishes on reaching it. */
	static final class SwirlSpark extends DEEffects.Spark {
		private final Orb target;
		private final double swirl;

		SwirlSpark(Random random, Vec3 pos, Orb target) {
			super(random, pos);
			this.target = target;
			// The sign picks the direction in which the spark circles its target.
			this.swirl = random.nextBoolean() ? 0.18 : -0.18;
			this.maxAge = 60 + random.nextInt(40);
		}

		@Override
		protected void update() {
			Vec3 pos = new Vec3(this.x, this.y, this.z);
			Vec3 delta = this.target.pos.subtract(pos);
			tint(this, pos, this.target.focus);
			double distance = delta.length();
			// Within 0.35 of the target, age is pushed past maxAge to end the spark without moving
			// it.
			if (distance < 0.35) {
				this.age = this.maxAge + 1;
				return;
			}
			Vec3 direction = delta.scale(1.0 / distance);
			// The cross product with the up axis gives a horizontal perpendicular; it vanishes
			// when the spark is straight above or below, so the x axis is used instead.
			Vec3 tangent = direction.cross(new Vec3(0.0, 1.0, 0.0));
			if (tangent.lengthSqr() < 1.0E-6) {
				tangent = new Vec3(1.0, 0.0, 0.0);
			}
			// Swirl fades inside 3 blocks so the spark closes in; at distance 1.5 its magnitude is
			// 0.09.
			tangent = tangent.normalize().scale(this.swirl * Math.min(1.0, distance / 3.0));
			// Pull grows with distance up to 4 blocks: 0.04 + 0.02 × 4 = 0.12 at most, and 0.06 at
			// distance 1.
			double pull = 0.04 + 0.02 * Math.min(distance, 4.0);
			// Old motion decays by 0.82 per tick, so pull and swirl dominate within a few ticks.
			this.mx = this.mx * 0.82 + direction.x * pull + tangent.x;
			this.my = this.my * 0.82 + direction.y * pull + tangent.y;
			this.mz = this.mz * 0.82 + direction.z * pull + tangent.z;
			this.x += this.mx;
			this.y += this.my;
			this.z += this.mz;
			int remaining = this.maxAge - this.age;
			// Shrinks over the last 8 ticks; with 4 ticks left, scale is 0.5.
			if (remaining < 8) {
				this.scale = remaining / 8.0F;
			}
		}
	}

	/** Client-only effect state kept on the block entity. */
	static final class Effects {
		final Random random = new Random();
		final DEEffects.SparkList sparks = new DEEffects.SparkList();
		final List<Orb> orbs = new ArrayList<>();
		LoopSound sound;
		// Whether the current orbs belong to the weather ritual rather than the time warp.
		boolean weather;
		/**
		 * Set after the final boom so that tick skips the weather path while weatherRunning stays
		 * true; the other paths reset it.
		 */
		boolean finished;
	}

	private static float loudVolume() {
		return MachinesContent.config().disableLoudCelestialManipulator() ? 1.0F : 10.0F;
	}

	public static void tick(CelestialManipulatorBlockEntity manipulator) {
		Level level = manipulator.getLevel();
		if (level == null) {
			return;
		}
		// The effects are reused when already present, otherwise created, and written back on
		// every tick.
		Effects effects = manipulator.clientEffects() instanceof Effects existing ? existing : new Effects();
		manipulator.clientEffects(effects);
		effects.sparks.tick();

		Vec3 base = Vec3.atCenterOf(manipulator.getBlockPos());
		// Weather takes precedence over the time warp.
		if (manipulator.weatherRunning()) {
			if (!effects.finished) {
				weather(level, effects, base, manipulator.timer());
			}
			return;
		}
		// The warp keeps animating while stopping, as long as the timer has not gone negative.
		if (manipulator.timeWarpRunning() || (manipulator.timeWarpStopping() && manipulator.timer() >= 0)) {
			effects.finished = false;
			sun(level, effects, base, manipulator.timer());
			return;
		}
		effects.finished = false;
		// Idle: drop the orbs and sound, leaving only a faint spark.
		clear(effects);
		effects.sparks.add(DEEffects.Spark.sub(effects.random, base, 0.2F));
	}

	private static void clear(Effects effects) {
		effects.orbs.clear();
		if (effects.sound != null) {
			effects.sound.kill();
			effects.sound = null;
		}
	}

	/** Replaces the orbs with a fresh set and starts a new loop sound. */
	private static void start(Effects effects, Vec3 base, int count, boolean weather, SoundEvent sound, float maxVolume) {
		// Stops any previous loop sound before a new one replaces it.
		clear(effects);
		effects.weather = weather;
		for (int index = 0; index < count; index++) {
			effects.orbs.add(new Orb(base.add(0.0, 1.0, 0.0)));
		}
		effects.sound = new LoopSound(sound);
		// Positioned one block above the block centre at half pitch until the first positioning
		// pass moves it.
		effects.sound.update(base.add(0.0, 1.0, 0.0), maxVolume, 0.5F);
		Minecraft.getInstance().getSoundManager().play(effects.sound);
	}

	private static double ease(double value) {
		// Clamped smoothstep: 0.25 gives 0.15625, 0.5 gives 0.5, and inputs at or beyond 1 give 1.
		value = Math.clamp(value, 0.0, 1.0);
		return value * value * (3.0 - 2.0 * value);
	}

	/** Weather ritual: eight orbs climb, bloom into a ring and launch upward. */
	private static void weather(Level level, Effects effects, Vec3 base, int timer) {
		// A rebuild tick only creates the orbs and plays the opening sound, so positioning starts
		// on the next tick.
		if (!effects.weather || effects.orbs.size() != 8 || effects.sound == null) {
			start(effects, base, 8, true, CHARGE_LOOP, 0.01F);
			level.playLocalSound(base.x, base.y + 1.0, base.z, DEEffects.FUSION_COMPLETE, SoundSource.BLOCKS, loudVolume(), 0.5F, false);
		} else {
			int duration = MachinesContent.rules().ritualTicks();
			// With a duration of 200: launch is at 120, rise finishes at timer 25, stage3 eases
			// from timer 40 to 100, and blast climbs linearly from 120 to 200.
			int launch = (int) (duration * 0.6);
			double progress = timer / (double) duration;
			double rise = ease(progress / 0.125);
			double stage3 = ease((progress - 0.2) / 0.3);
			double blast = Math.max(0.0, (progress - 0.6) / 0.4);

			// The height depends only on the timer.
			double orbHeight = 1.0 + 2.5 * rise + 450.0 * blast * blast * blast;
			Vec3 fusion = base.add(0.0, orbHeight, 0.0);
			// Plays once, as rise finishes.
			if (timer == (int) (duration * 0.125)) {
				level.playLocalSound(fusion.x, fusion.y, fusion.z, DEEffects.FUSION_COMPLETE, SoundSource.BLOCKS, 1.0F, 1.0F, false);
			}
			// At launch, each of the eight orbs throws 12 OuterSpark pieces tinted against the
			// fusion point.
			if (timer == launch) {
				level.playLocalSound(fusion.x, fusion.y, fusion.z, DEEffects.FUSION_COMPLETE, SoundSource.BLOCKS, 1.0F, 2.0F, false);
				for (Orb orb : effects.orbs) {
					for (int i = 0; i < 12; i++) {
						effects.sparks.add(new OuterSpark(effects.random, orb.pos, fusion, 2.0F));
					}
				}
			}
			// The loop sound follows the climb but not the blast; its volume and pitch ramp with
			// stage3.
			effects.sound.update(base.add(0.0, 1.0 + 2.5 * rise, 0.0), (float) stage3, 0.5F + (float) stage3);

			// The ring opens with stage3, breathes with the sine, and widens 15-fold at the end of
			// the blast.
			double radius = stage3 * (2.4 + 0.35 * Math.sin(timer * 0.21)) * (1.0 + 14.0 * blast * blast);
			// plane tilts the ring by scaling its y offset, so at 0 the ring lies flat.
			double plane = 0.3 * stage3 * Math.sin(timer * 0.045);
			double spin = timer * (0.02 + 0.08 * stage3 + 0.2 * blast);
			float scale = (float) (stage3 * (1.0 + 4.0 * blast));
			// All seats are computed before the orbs move, so each link can point to the
			// neighbouring seat.
			Vec3[] seats = new Vec3[8];
			for (int index = 0; index < 8; index++) {
				double angle = spin + index * Math.PI * 2.0 / 8;
				seats[index] = fusion.add(Math.cos(angle) * radius, Math.sin(angle) * radius * plane, Math.sin(angle) * radius);
			}
			for (int index = 0; index < 8; index++) {
				Orb orb = effects.orbs.get(index);
				orb.step(effects);
				// For the first two ticks, all orbs sit on the fusion point.
				orb.pos = timer < 2 ? fusion : seats[index];
				// Each orb links to the next seat, and the last links back to the first, closing
				// the ring of bolts.
				orb.link = seats[(index + 1) % 8];
				orb.focus = fusion;
				orb.scale = scale;
			}

			// The first tick in the last four plays the boom and sets finished, so tick skips
			// later ones.
			if (timer >= duration - 4) {
				level.playLocalSound(fusion.x, fusion.y, fusion.z, DEEffects.BOOM, SoundSource.BLOCKS,
					MachinesContent.config().disableLoudCelestialManipulator() ? 1.0F : 100.0F, 1.0F, false);
				clear(effects);
				effects.finished = true;
				return;
			}
		}
	}

	/** Time warp: sun and moon orbs follow the day cycle, ringed by amber and violet orbs. */
	private static void sun(Level level, Effects effects, Vec3 base, int timer) {
		// Orb 0 is the sun, orb 1 the moon, orbs 2–6 amber, and orbs 7–11 violet. Bolts are off
		// and link stays null, so these orbs draw no bolts.
		if (effects.weather || effects.orbs.size() != 12 || effects.sound == null) {
			start(effects, base, 12, false, DEEffects.SUN_DIAL, loudVolume());
			for (Orb orb : effects.orbs) {
				orb.bolts = false;
			}
			Orb sun = effects.orbs.get(0);
			Orb moon = effects.orbs.get(1);
			sun.red = 1.0F;
			sun.green = 0.82F;
			sun.blue = 0.2F;
			moon.red = 0.92F;
			moon.green = 0.95F;
			moon.blue = 1.0F;
			for (int index = 0; index < 5; index++) {
				Orb ember = effects.orbs.get(2 + index);
				Orb ghost = effects.orbs.get(7 + index);
				ember.red = 1.0F;
				ember.green = 0.55F;
				ember.blue = 0.12F;
				ghost.red = 0.45F;
				ghost.green = 0.25F;
				ghost.blue = 1.0F;
			}
		}
		// Clock time t maps to ((t + 18000) mod 24000) / 24000 of a full turn; at t = 6000 the
		// angle is 0, so the sun sits 0.9 × large along x at focus height.
		double rise = ease(timer / (double) MachinesContent.rules().warpSpinUpTicks());
		Vec3 focus = base.add(0.0, 1.0 + 4.5 * rise, 0.0);
		effects.sound.update(focus, (float) rise, 0.5F + (float) rise);

		// Every third tick, three sparks spawn in a 7 × 5 × 7 box around the focus and swirl
		// toward the sun or the moon.
		if (timer % 3 == 0) {
			for (int i = 0; i < 3; i++) {
				Vec3 pos = focus.add((effects.random.nextDouble() - 0.5) * 7.0,
					(effects.random.nextDouble() - 0.5) * 5.0, (effects.random.nextDouble() - 0.5) * 7.0);
				effects.sparks.add(new SwirlSpark(effects.random, pos, effects.orbs.get(effects.random.nextInt(2))));
			}
		}

		double day = ((level.getDefaultClockTime() + 18000L) % 24000L) / 24000.0 * Math.PI * 2.0;
		for (int i = 0; i < 2; i++) {
			Orb orb = effects.orbs.get(i);
			orb.step(effects);
			// The moon takes the opposite side of the same path.
			double angle = day + i * Math.PI;
			double large = 2.8 * rise;
			orb.pos = focus.add(Math.cos(angle) * large * 0.9, Math.sin(angle) * large, Math.cos(angle) * large * 0.45);
			orb.focus = focus;
			orb.scale = (float) rise;
		}
		for (int i = 0; i < 10; i++) {
			Orb orb = effects.orbs.get(2 + i);
			orb.step(effects);
			boolean ember = i < 5;
			// Amber orbs turn one way and violet orbs the other; i % 5 spaces each group of five
			// 72 degrees apart.
			double angle = (ember ? 1 : -1) * timer * 0.06 + i % 5 * Math.PI * 2.0 / 5;
			double large = (ember ? 1.3 : 1.7) * rise;
			double layer = ember ? 0.35 : -0.35;
			// Amber orbs ride 0.35 × rise above the focus and violet orbs the same distance below,
			// with a small double-frequency bob.
			orb.pos = focus.add(Math.cos(angle) * large, layer * rise + Math.sin(angle * 2.0) * 0.15, Math.sin(angle) * large);
			orb.focus = focus;
			orb.scale = (float) rise * 0.8F;
		}
	}

	/** Per-frame snapshot of the orbs and sparks. */
	public static final class State extends BlockEntityRenderState {
		Identifier texture = DEEffects.FUSION_ORB;
		// Orbs, 16 floats each: position, radius, spin, ARGB, scale, focus, optional link,
		// bolt flag and bolt seed.
		float[] orbs = new float[0];
		float[] sparks = new float[0];
	}

	public CelestialManipulatorRenderer(BlockEntityRendererProvider.Context ignored) {
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(CelestialManipulatorBlockEntity manipulator, State state, float partialTick, Vec3 cameraPos,
								   ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
		BlockEntityRenderer.super.extractRenderState(manipulator, state, partialTick, cameraPos, crumblingOverlay);
		// Before the first tick has stored effects, the arrays are empty, so submit draws nothing.
		if (!(manipulator.clientEffects() instanceof Effects effects)) {
			state.orbs = new float[0];
			state.sparks = new float[0];
			return;
		}
		BlockPos pos = manipulator.getBlockPos();
		state.texture = effects.weather ? DEEffects.FUSION_ORB : DEEffects.CELESTIAL_ORB;
		float[] orbs = new float[effects.orbs.size() * 16];
		int count = 0;
		for (Orb orb : effects.orbs) {
			// Positions are lerped between ticks and made relative to the block position.
			orbs[count++] = (float) (Mth.lerp(partialTick, orb.prevPos.x, orb.pos.x) - pos.getX());
			orbs[count++] = (float) (Mth.lerp(partialTick, orb.prevPos.y, orb.pos.y) - pos.getY());
			orbs[count++] = (float) (Mth.lerp(partialTick, orb.prevPos.z, orb.pos.z) - pos.getZ());
			orbs[count++] = ORB_RADIUS * orb.scale;
			orbs[count++] = orb.spin + partialTick * orb.spinRate;
			// The packed ARGB int travels as float bits; submit reads it back with
			// floatToRawIntBits.
			orbs[count++] = Float.intBitsToFloat(DEEffects.argb(orb.alpha, orb.red, orb.green, orb.blue));
			orbs[count++] = orb.scale;
			orbs[count++] = (float) (orb.focus.x - pos.getX());
			orbs[count++] = (float) (orb.focus.y - pos.getY());
			orbs[count++] = (float) (orb.focus.z - pos.getZ());
			// NaN marks a missing link, which submit tests on the x component alone.
			orbs[count++] = orb.link == null ? Float.NaN : (float) (orb.link.x - pos.getX());
			orbs[count++] = orb.link == null ? Float.NaN : (float) (orb.link.y - pos.getY());
			orbs[count++] = orb.link == null ? Float.NaN : (float) (orb.link.z - pos.getZ());
			orbs[count++] = orb.bolts ? 1.0F : 0.0F;
			// The low 32 bits go in slot 14 and the high 32 bits in slot 15.
			orbs[count++] = Float.intBitsToFloat((int) orb.boltSeed);
			orbs[count++] = Float.intBitsToFloat((int) (orb.boltSeed >>> 32));
		}
		state.orbs = orbs;
		state.sparks = effects.sparks.extract(pos, partialTick);
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		float[] orbData = state.orbs;
		// Only whole 16-float records are read.
		for (int offset = 0; offset + 16 - 1 < orbData.length; offset += 16) {
			DEEffects.submitOrb(pose, collector, state.texture, orbData[offset], orbData[offset + 1], orbData[offset + 2],
				orbData[offset + 3], orbData[offset + 4], Float.floatToRawIntBits(orbData[offset + 5]));
			float scale = orbData[offset + 6];
			// The orb is still submitted, but a zero or negative scale skips both bolts.
			if (scale <= 0.0F) {
				continue;
			}
			// The low half is masked so its sign bit does not spill into the high half.
			long boltSeed = (long) Float.floatToRawIntBits(orbData[offset + 14]) & 0xFFFF_FFFFL
				| ((long) Float.floatToRawIntBits(orbData[offset + 15])) << 32;
			Vec3 start = new Vec3(orbData[offset], orbData[offset + 1], orbData[offset + 2]);
			// Bolts get at least 4 segments; a scale of 2.5 gives 20.
			int segments = Math.max(4, (int) (8.0F * scale));
			// The bolt to the focus is drawn only when the orb's bolt flag is set.
			if (orbData[offset + 13] > 0.0F) {
				DEEffects.submitBolt(pose, collector, start, new Vec3(orbData[offset + 7], orbData[offset + 8], orbData[offset + 9]),
					0.05 * scale, scale * 0.5, segments, boltSeed, false);
			}
			if (!Float.isNaN(orbData[offset + 10])) {
				DEEffects.submitBolt(pose, collector, start, new Vec3(orbData[offset + 10], orbData[offset + 11], orbData[offset + 12]),
					0.05 * scale, scale * 0.5, segments, boltSeed, false);
			}
		}
		DEEffects.submitSparks(pose, collector, camera, state.sparks);
	}

	@Override
	public boolean shouldRenderOffScreen() {
		// Weather orbs can climb hundreds of blocks above the block, so culling by the block's
		// bounds would hide them.
		return true;
	}

	@Override
	public int getViewDistance() {
		return 256;
	}
}
