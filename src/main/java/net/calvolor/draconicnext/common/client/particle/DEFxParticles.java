package net.calvolor.draconicnext.common.client.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

/** The Effect particles: one dispatch from {@link CustomParticleOptions} to per-kind behaviour. */
public final class DEFxParticles {

    /**
     * Fallback direction when a vector would normalise to zero, and the vertical that orbits are
     * crossed with.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private DEFxParticles() {}

    private static TextureAtlasSprite sheet() {
        // Looked up for every new particle; getAtlasOrThrow throws if the particle atlas is not
        // loaded yet.
        return Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(AtlasIds.PARTICLES).getSprite(DraconicNext.id("particles"));
    }

    /**
     * Builds the effect for the options' kind. Kind 10 is handed to {@link ShaderParticle}.
     * Unknown kinds yield no effect.
     */
    public static Particle create(CustomParticleOptions options, ClientLevel level,
            double x, double y, double z, double vx, double vy, double vz) {
        // Each case builds a fresh particle; PLASMA is handed to ShaderParticle and does not use
        // the sheet sprite.
        return switch (options.kind()) {
            case CustomParticleOptions.Kind.ENERGY -> new Energy(level, x, y, z, options);
            case CustomParticleOptions.Kind.LINE_INDICATOR ->
                    new LineIndicator(level, x, y, z, vx, vy, vz, options);
            case CustomParticleOptions.Kind.PORTAL -> new Portal(level, x, y, z, options);
            case CustomParticleOptions.Kind.DRAGON_HEART -> new DragonHeart(level, x, y, z, options);
            case CustomParticleOptions.Kind.SOUL_EXTRACTION -> new SoulExtraction(level, x, y, z, options);
            case CustomParticleOptions.Kind.STAR_SPARK ->
                    new StarSpark(level, x, y, z, vx, vy, vz, options);
            case CustomParticleOptions.Kind.AXE_SELECTION -> new AxeSelection(level, x, y, z);
            case CustomParticleOptions.Kind.ENERGY_CORE -> new EnergyCore(level, x, y, z, options);
            case CustomParticleOptions.Kind.PLASMA ->
                    ShaderParticle.create(options, level, x, y, z, vx, vy, vz);
            // Unrecognised kinds return null, so no particle is added.
            default -> null;
        };
    }

    /** Smootherstep: zero slope at 0 and 1, so easings ease in *and* out. */
    static float smootherstep(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // Example: t = 0.5 gives 0.125 * (0.5 * (3 - 15) + 10) = 0.5; inputs outside 0..1 give 0
        // or 1.
        return t * t * t * (t * (t * 6f - 15f) + 10f);
    }

    /** Ease-out: fast start, gentle settle. */
    static float easeOut(float t) {
        float inv = 1f - Mth.clamp(t, 0f, 1f);
        // Example: t = 0.5 gives 1 - 0.5^3 = 0.875, so most of the change happens early.
        return 1f - inv * inv * inv;
    }

    /**
     * Distance from {@code point} to the finite segment starting at {@code from} with direction
     * {@code dir} (the projection is clamped to the segment: no phantom hits behind the start or
     * past the travel range).
     */
    static double segmentDistance(Vec3 from, Vec3 dir, Vec3 point) {
        double lenSq = dir.lengthSqr();
        // A near-zero direction means no travel this tick, so the distance is just to the start
        // point.
        if (lenSq < 1.0E-12) return from.distanceTo(point);
        // t is the projection as a fraction of dir; clamping keeps the nearest point on the
        // segment itself.
        double t = Mth.clamp(point.subtract(from).dot(dir) / lenSq, 0.0, 1.0);
        return from.add(dir.scale(t)).distanceTo(point);
    }

    /** Sprite-sheet quad with the effects' shared colour/size/frame plumbing. */
    private abstract static class Sheet extends SingleQuadParticle {

        /**
         * In tenths of a quad; sizeO is the previous tick's value, for interpolation.
         */
        protected float size;
        protected float sizeO;

        /**
         * The sprite is treated as an 8 by 8 grid of cells; these pick one cell.
         */
        protected int cellX; // sprite-sheet column
        protected int cellY; // sheet row

        protected final Vec3 target;
        protected final float baseAlpha;
        protected final int framePhase;

        Sheet(ClientLevel level, double x, double y, double z, CustomParticleOptions o) {
            // Sheet effects move themselves in tick, so physics, gravity and the starting velocity
            // are switched off; kinds that drift set their own velocity.
            super(level, x, y, z, sheet());
            this.hasPhysics = false;
            this.gravity = 0;
            this.xd = this.yd = this.zd = 0;

            this.target = new Vec3(o.targetX(), o.targetY(), o.targetZ());

            int c = o.argb();
            // Unpacks 0xAARRGGBB. Example: 0x80FF8000 gives red 1.0, green 0.502, blue 0.
            setColor(((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f);
            // Alpha from the top byte (0x80 gives 0.502); fade always scales from this value,
            // never from the current alpha.
            this.baseAlpha = ((c >>> 24) & 0xFF) / 255f;
            this.alpha = baseAlpha;
            // 0..4, one of the five frames in a row.
            this.framePhase = this.random.nextInt(5);
            // Default cap; most kinds replace it with their own lifetime.
            this.lifetime = 400;
        }

        /** Snapshot for render interpolation; call first in {@code tick}. */
        protected void beginTick() {
            // Must run before any move or resize, or rendering interpolates from the new state and
            // the motion stutters.
            this.xo = x;
            this.yo = y;
            this.zo = z;
            this.sizeO = size;
            this.oRoll = roll;
        }

        /** Spark frames: row 1, a new frame every 2 ticks, offset by the personal {@link #framePhase}
         * so sparks never pulse in unison. */
        protected void sparkFrames() {
            cellY = 1;
            // Example: framePhase 3 at age 5 shows cell (3 + 2) % 5 = 0.
            cellX = (framePhase + age / 2) % 5;
        }

        protected Vec3 position() {
            return new Vec3(x, y, z);
        }

        protected void moveBy(Vec3 delta) {
            setPos(x + delta.x, y + delta.y, z + delta.z);
        }

        /** Scales the colour's own alpha by {@code mul}, clamped to 0..1. */
        protected void fade(float mul) {
            // A multiplier above 1 clamps to full strength, so callers can pass unbounded ratios
            // such as dist / 0.6.
            this.alpha = baseAlpha * Mth.clamp(mul, 0f, 1f);
        }

        /** {@code tick} sets {@code size} in 0.1-quad units, hence the 0.1 factor here. */
        @Override
        public float getQuadSize(float partialTicks) {
            // Example: size 1 draws a 0.1-block quad.
            return 0.1F * Mth.lerp(partialTicks, sizeO, size);
        }

        /** Full-bright: these read as light sources. */
        @Override
        protected int getLightCoords(float partialTicks) {
            return DEEffects.FULL_BRIGHT;
        }

        @Override
        protected SingleQuadParticle.Layer getLayer() {
            return DEParticleLayers.OVERLAY;
        }

        @Override
        protected float getU0() {
            // Example: cellX 6 spans u 0.75..0.875 within the sprite.
            return sprite.getU(cellX / 8f);
        }

        @Override
        protected float getU1() {
            return sprite.getU((cellX + 1) / 8f);
        }

        @Override
        protected float getV0() {
            return sprite.getV(cellY / 8f);
        }

        @Override
        protected float getV1() {
            return sprite.getV((cellY + 1) / 8f);
        }
    }

    // ---- kind 1 : ENERGY --------------------------------------------------------------

    private static final class Energy extends Sheet {

        private final float fullSize;
        private Vec3 heading;
        private double speed = 0.12;

        Energy(ClientLevel level, double x, double y, double z, CustomParticleOptions o) {
            super(level, x, y, z, o);
            // A non-positive scale falls back to 1.
            this.fullSize = o.scale() <= 0 ? 1f : o.scale();
            this.size = this.sizeO = fullSize * 0.4f;

            // Launch with a random jitter so the burst fans before homing in.
            Vec3 jitter = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian())
                    .scale(0.35);
            Vec3 toTarget = target.subtract(position());
            // Spawning on the target would normalise a zero vector; UP is used instead.
            heading = toTarget.lengthSqr() < 1.0E-9
                    ? UP : toTarget.normalize().add(jitter).normalize();
            sparkFrames();
        }

        @Override
        public void tick() {
            beginTick();
            Vec3 toTarget = target.subtract(position());
            double dist = toTarget.length();
            // One tick's travel covers the final stretch; overshooting would orbit the target.
            if (dist <= speed || age++ >= lifetime) {
                // age only advances when the spark is still out of reach.
                this.remove();
                return;
            }
            sparkFrames();

            // Steering grows as the spark nears the target, so the curve resolves to a straight strike.
            double steer = 0.35 + 0.65 * Mth.clamp(1.0 - dist / 3.0, 0.0, 1.0);
            // dist is above speed here, so it is never zero. Steer is 0.35 at 3 or more blocks
            // away, 0.675 at 1.5 and 1 at the target.
            Vec3 blended = heading.scale(1.0 - steer).add(toTarget.scale(steer / dist));
            // If the old heading and the pull cancel out, point straight at the target.
            heading = blended.lengthSqr() < 1.0E-9 ? toTarget.scale(1.0 / dist) : blended.normalize();

            // Acceleration carries it in fast; the step is clamped to the remaining distance.
            speed = Math.min(0.7, speed * 1.12);
            // Speed grows 12% per tick from 0.12 and reaches the 0.7 cap after about 16 ticks; the
            // step never passes the target.
            moveBy(heading.scale(Math.min(speed, dist)));

            // Swell out of the emitter, hold, and shrink to nothing as it lands.
            float grow = Math.min(1f, age / 4f);
            // Full size after 4 ticks, then shrinks linearly within 1.5 blocks of the target.
            size = fullSize * (0.4f + 0.6f * grow) * (float) Math.min(1.0, dist / 1.5);
        }
    }

    // ---- kind 2 : ENERGY_CORE ---------------------------------------------------------

    /** {@code data} bit0 = to-core, bit1 = large, bits 2.. = phase seed in 1/100 rad. */
    private static final class EnergyCore extends Sheet {

        private final boolean toCore;
        private final boolean large;
        private final double phase;
        private final Direction.Axis axis;

        EnergyCore(ClientLevel level, double x, double y, double z, CustomParticleOptions o) {
            super(level, x, y, z, o);
            this.toCore = (o.data() & 1) != 0;
            this.large = (o.data() & 2) != 0;
            // Arithmetic shift, so negative data gives a negative phase. Example: data 2519 means
            // to-core, large, phase 6.29 rad.
            this.phase = (o.data() >> 2) / 100.0;
            this.lifetime = 70;
            this.size = this.sizeO = large ? 1.8f : 1f;
            Vec3 dir = target.subtract(position());
            // Fixed at spawn from the dominant axis toward the target; the orbit circle lies
            // across it.
            this.axis = Direction.getApproximateNearest(dir.x, dir.y, dir.z).getAxis();
            sparkFrames();
        }

        /** To-core: a point circling the target across the travel axis (wider when large).
         * Otherwise the target itself. */
        private Vec3 aim() {
            if (!toCore) return target;
            // Driven by game time, not age, so spirits with the same phase share one point. At
            // 0.09 rad per tick a lap takes about 70 ticks.
            double ang = phase + level.getGameTime() * 0.09;
            double radius = large ? 1.4 : 0.3;
            double u = Math.cos(ang) * radius;
            double v = Math.sin(ang) * radius;
            // The offset spans the two axes other than the travel axis.
            return switch (axis) {
                case X -> target.add(0, u, v);
                case Y -> target.add(u, 0, v);
                case Z -> target.add(u, v, 0);
            };
        }

        @Override
        public void tick() {
            beginTick();
            Vec3 aim = aim();
            Vec3 toAim = aim.subtract(position());
            double dist = toAim.length();
            // To-core ramps up over ~5 ticks; otherwise the speed scales with the distance left.
            double speed = toCore ? 0.35 * Math.min(1, (age + 1) / 5.0) : Math.min(0.2, 0.05 + dist * 0.25);
            // A to-core spirit moves at 0.07 on its first tick and 0.35 from its fifth. Otherwise
            // dist 0.15 gives speed 0.0875, below the 0.1 removal radius.
            if (dist <= Math.max(speed, toCore ? 0.25 : 0.1) || age++ >= lifetime) {
                this.remove();
                return;
            }
            sparkFrames();
            // dist exceeds the removal radius here, so the division is safe; the step stops at the
            // aim.
            moveBy(toAim.scale(Math.min(speed, dist) / dist));
            // Fades out within 0.6 of its aim.
            fade((float) (dist / 0.6));
        }
    }

    // ---- kind 3 : LINE_INDICATOR ------------------------------------------------------

    private static final class LineIndicator extends Sheet {

        private final float fullSize;

        LineIndicator(ClientLevel level, double x, double y, double z,
                      double vx, double vy, double vz, CustomParticleOptions o) {
            super(level, x, y, z, o);
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            // A non-positive life falls back to 60 ticks.
            this.lifetime = o.life() > 0 ? o.life() : 60;
            this.fullSize = o.scale() <= 0 ? 1f : o.scale();
            this.sizeO = 0;
            this.size = 0;
        }

        @Override
        public void tick() {
            beginTick();
            if (age++ >= lifetime) {
                this.remove();
                return;
            }
            setPos(x + xd, y + yd, z + zd);
            // Velocity keeps 90% each tick, so the total travel approaches ten times the starting
            // velocity.
            xd *= 0.9;
            yd *= 0.9;
            zd *= 0.9;

            // Runs from just above 0 up to 1 on the last live tick.
            float t = (float) age / lifetime;
            // Fast bloom to full, then a slow shrink to nothing.
            size = fullSize * Math.min(1f, t / 0.06f) * (float) Math.pow(1f - t, 1.5);
            // Hold full strength until the last ~20% of life, then fade out.
            fade((1f - t) / 0.2f);
        }
    }

    // ---- kind 4 : PORTAL --------------------------------------------------------------

    /** White glows converging on the target, sized up with their distance from the viewer. */
    private static final class Portal extends Sheet {

        private final Vec3 start;
        private final float fullSize;
        private final int duration;

        Portal(ClientLevel level, double x, double y, double z, CustomParticleOptions o) {
            super(level, x, y, z, o);
            this.start = position();
            // 24 to 40 ticks; always below the inherited 400-tick lifetime, so t reaching 1 is
            // what ends it.
            this.duration = 24 + random.nextInt(17);
            setColor(1f, 1f, 1f); // the glow stays white
            float distToPlayer = Minecraft.getInstance().player == null ? 0f
                    : (float) Minecraft.getInstance().player.position().distanceTo(start);
            // Example: 10 blocks from the player gives 0.14, times 1 to 2.5. With no player the
            // distance counts as 0.
            this.fullSize = (0.08f + distToPlayer * 0.006f) * (1f + 1.5f * random.nextFloat());
            this.sizeO = 0;
            this.size = 0;
            // Replaces the alpha taken from the options colour; this kind sets alpha directly
            // instead of using fade.
            this.alpha = 0.9f;
            this.cellX = 6;
            this.cellY = 0;
            this.roll = random.nextFloat() * (float) (Math.PI * 2);
        }

        @Override
        protected SingleQuadParticle.Layer getLayer() {
            // No depth test: stays visible behind and inside models.
            return DEParticleLayers.THROUGH;
        }

        @Override
        public void tick() {
            beginTick();
            age++;
            float t = Math.min(1f, (float) age / duration);
            float p = t * t; // ease-in: drift at first, then drive home
            // Position depends only on start, target and progress, so the path is a straight line
            // from the spawn point.
            Vec3 pos = start.lerp(target, p);
            setPos(pos.x, pos.y, pos.z);
            // Swell in over a few ticks, then shrink as it closes in.
            size = fullSize * Math.min(1f, age / 3f) * (1f - t);
            // Alpha falls with the eased progress, reaching 0 at the target.
            alpha = 0.9f * (1f - p);
            roll += 0.05f;
            // Removed once it reaches the target, so the last frame shows zero size and alpha.
            if (t >= 1f) this.remove();
        }
    }

    // ---- kind 5 : DRAGON_HEART --------------------------------------------------------

    /** Spirals inward toward the target on the horizontal plane, fading in as it goes. */
    private static final class DragonHeart extends Sheet {

        private final double startDistance;

        DragonHeart(ClientLevel level, double x, double y, double z, CustomParticleOptions o) {
            super(level, x, y, z, o);
            // A floor so the ratio in tick never divides by zero when spawned on the target.
            this.startDistance = Math.max(1.0E-6, position().distanceTo(target));
            this.lifetime = 300;
            this.sizeO = this.size = 1.2f;
            // Starts invisible; fade raises it to full alpha over the first 5 ticks.
            this.alpha = 0;
        }

        @Override
        public void tick() {
            beginTick();
            Vec3 rel = position().subtract(target);
            double len = rel.length();
            if (len < 0.08 || age++ >= lifetime) {
                this.remove();
                return;
            }
            // 1 at the starting radius, falling toward 0 near the target.
            double u = Math.min(1.0, len / startDistance);
            // Close a fixed fraction of the remaining distance each tick, at least 0.03.
            double step = Math.min(len, Math.max(0.03, len * 0.09));
            // Example: at 2 blocks the step is 0.18; at 0.2 blocks it is the 0.03 minimum. The
            // step never exceeds len, so the factor stays at or above 0.
            rel = rel.scale((len - step) / len);
            // Swirl harder the farther out it is.
            double turn = 0.15 * u;
            double cos = Math.cos(turn);
            double sin = Math.sin(turn);
            // Rotates about the vertical line through the target; height only shrinks with the
            // radius.
            rel = new Vec3(rel.x * cos - rel.z * sin, rel.y, rel.x * sin + rel.z * cos);
            setPos(target.x + rel.x, target.y + rel.y, target.z + rel.z);
            // Shrinks with the remaining radius; fades in over the first ticks.
            size = (float) (0.4 + 0.8 * u);
            fade(age / 5.0f);
        }
    }

    // ---- kind 6 : SOUL_EXTRACTION -----------------------------------------------------

    /** A spirit bursting out in a random direction, then homing on the target while weaving
     * around it. {@code data} is the number of extra spirits this one spawns on its first tick. */
    private static final class SoulExtraction extends Sheet {

        private int cluster;
        private final int colour;

        SoulExtraction(ClientLevel level, double x, double y, double z, CustomParticleOptions o) {
            super(level, x, y, z, o);
            this.colour = o.argb();
            // Copied so the loop in tick can count down without touching the options.
            this.cluster = o.data();
            this.lifetime = 200;
            this.size = this.sizeO = 2.4f;
            this.cellY = 2;
            this.cellX = framePhase;
            Vec3 out = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
            if (out.lengthSqr() < 1.0E-9) out = UP;
            out = out.normalize();
            this.xd = out.x * 0.2;
            // A small upward bias on top of the 0.2 burst speed.
            this.yd = out.y * 0.2 + 0.05;
            this.zd = out.z * 0.2;
            this.roll = random.nextFloat() * (float) (Math.PI * 2);
        }

        @Override
        public void tick() {
            // Spawn the rest of the burst from this spirit's position.
            while (cluster > 0) {
                // Added to the engine directly, not through create, with this spirit's colour and
                // target; the loop empties cluster, so this happens only on the first tick.
                Minecraft.getInstance().particleEngine.add(new SoulExtraction(level, x, y, z,
                        CustomParticleOptions.effect(CustomParticleOptions.Kind.SOUL_EXTRACTION,
                        colour, 1f, target, 0)));
                cluster--;
            }
            beginTick();
            Vec3 pos = position();
            Vec3 toTarget = target.subtract(pos);
            double dist = toTarget.length();
            // Retire when captured or out of lifetime.
            if (dist < 0.35 || age++ >= lifetime) {
                this.remove();
                return;
            }
            // dist is at least 0.35 here, so the division is safe.
            Vec3 toward = toTarget.scale(1.0 / dist);
            // Seek with damped inertia: the pull grows with distance while a sideways orbit keeps it
            // weaving toward the target.
            double pull = Math.min(0.14, 0.02 + 0.015 * dist);
            // The cross product vanishes when heading straight up or down; the orbit is then
            // dropped.
            Vec3 orbit = toward.cross(UP);
            orbit = orbit.lengthSqr() < 1.0E-6 ? Vec3.ZERO
                    : orbit.normalize().scale(0.035 * Math.min(1.0, dist / 4.0));
            // Example: 4 blocks away the pull is 0.08 and the orbit 0.035. The pull reaches its
            // 0.14 cap at 8 blocks.
            xd = xd * 0.9 + toward.x * pull + orbit.x;
            yd = yd * 0.9 + toward.y * pull + orbit.y;
            zd = zd * 0.9 + toward.z * pull + orbit.z;
            // Captured as soon as this tick's path crosses the target, not only when it lands near it.
            Vec3 next = new Vec3(xd, yd, zd);
            // Checking the whole step stops a fast spirit from skipping through the capture
            // radius.
            if (segmentDistance(pos, next, target) < 0.35) {
                remove();
                return;
            }
            moveBy(next);
            cellX = (framePhase + age / 3) % 5; // cycle 5 frames
            roll += 0.12f; // slow tumble
            size = 2.4f * (float) Math.min(1.0, dist / 1.5); // shrink on arrival
        }
    }

    // ---- kind 7 : STAR_SPARK ------------------------------------------------------------

    /** A trail spark: swells in, holds at full size through most of its life, then shrinks toward
     * its end size and fades out.
     * {@code data} encodes the per-tick drag 0..1000; {@code targetX} the end size; {@code scale}
     * the peak size; {@code gravity} the per-tick upward lift; {@code life} the lifetime. */
    private static final class StarSpark extends Sheet {

        private final float baseSize;
        private final float burnout;
        private final float drag;
        private final float lift;

        StarSpark(ClientLevel level, double x, double y, double z,
                  double vx, double vy, double vz, CustomParticleOptions o) {
            super(level, x, y, z, o);
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            // Taken as given, with no fallback; zero gives an invisible spark.
            this.baseSize = o.scale();
            // At least 1, so the age / lifetime ratio below never divides by zero.
            this.lifetime = Math.max(1, o.life());
            // End size; a non-positive value falls back to 0.5.
            this.burnout = o.targetX() <= 0 ? 0.5f : (float) o.targetX();
            // data carries the drag 0..1000 (/1000 = per-tick fraction shed).
            this.drag = Mth.clamp(o.data() / 1000f, 0f, 1f);
            // Added every tick before drag, so the lift is damped as well.
            this.lift = o.gravity();
            this.sizeO = 0;
            this.size = 0;
            this.cellY = 3;
        }

        @Override
        public void tick() {
            beginTick();
            if (age++ >= lifetime) {
                this.remove();
                return;
            }
            // Lift, then drag on all axes.
            yd += lift;
            // Example: data 50 gives drag 0.05, so each axis keeps 95% per tick.
            xd *= 1f - drag;
            yd *= 1f - drag;
            zd *= 1f - drag;
            setPos(x + xd, y + yd, z + zd);

            // t is above 0 and reaches 1 on the last live tick, where the cell index of 8 is
            // clamped to 7.
            float t = (float) age / lifetime;
            // Steps through the row's eight cells over the spark's life.
            this.cellX = Math.min(7, (int) (t * 8));
            // Birth swell, hold, death shrink.
            final float swellEnd = 0.15f;
            final float burnoutEnd = 0.7f;
            // Phases: 0 to 0.15 swell, 0.15 to 0.7 hold, 0.7 to 1 move toward the end size.
            if (t < swellEnd) {
                size = baseSize * easeOut(t / swellEnd);  // fast grow, gentle settle to peak
            } else if (t < burnoutEnd) {
                size = baseSize;
            } else {
                // If the end size is larger than the peak, the spark grows at the end instead of
                // shrinking.
                size = Mth.lerp(smootherstep((t - burnoutEnd) / (1f - burnoutEnd)), baseSize, burnout);
            }

            // Example: t = 0.95 gives half strength; full strength until t = 0.9.
            fade((1f - t) / 0.1f); // quick fade over the last tenth
        }
    }

    // ---- kind 8 : SELECTION -------------------------------------------------------------

    /** Block-selection feedback: a quad with the selected block's particle sprite that rises a
     * touch, grows and fades out. */
    private static final class AxeSelection extends SingleQuadParticle {

        private float sizeO;

        AxeSelection(ClientLevel level, double x, double y, double z) {
            // Takes the particle texture of the block at the spawn point, so getLayer must use the
            // block atlas.
            super(level, x, y, z, blockSprite(level, x, y, z));
            this.hasPhysics = false;
            this.lifetime = 36;
            this.sizeO = 0.12f;
            this.quadSize = 0.12f;
            this.alpha = 1f;
        }

        private static TextureAtlasSprite blockSprite(ClientLevel level, double x, double y, double z) {
            BlockPos pos = BlockPos.containing(x, y, z);
            BlockState state = level.getBlockState(pos);
            return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                    .getParticleMaterial(state).sprite();
        }

        @Override
        public void tick() {
            // Snapshot taken before the lifetime check, so the final frame interpolates from the
            // current state.
            this.xo = x;
            this.yo = y;
            this.zo = z;
            this.sizeO = quadSize;
            if (age++ >= lifetime) {
                this.remove();
                return;
            }
            // 0.004 per tick, about 0.14 blocks over the 36 ticks.
            setPos(x, y + 0.004, z); // lifts a touch as it grows
            float t = (float) age / lifetime;
            // Grows from 0.12 to 0.52.
            quadSize = 0.12f + 0.4f * easeOut(t);
            // Quadratic fade: half strength at about 29% of life.
            alpha = (1f - t) * (1f - t);
        }

        @Override
        public float getQuadSize(float partialTicks) {
            // Plain block units, unlike the tenths used by the sheet effects.
            return Mth.lerp(partialTicks, sizeO, quadSize);
        }

        /** Full-bright, matching the sheet effects. */
        @Override
        protected int getLightCoords(float partialTicks) {
            return DEEffects.FULL_BRIGHT;
        }

        @Override
        protected SingleQuadParticle.Layer getLayer() {
            // Block atlas, matching the block sprite chosen in the constructor.
            return DEParticleLayers.OVERLAY_BLOCKS;
        }
    }
}
