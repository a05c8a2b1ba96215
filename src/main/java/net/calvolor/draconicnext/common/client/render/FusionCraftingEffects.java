package net.calvolor.draconicnext.common.client.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.fusion.FusionController;
import net.calvolor.draconicnext.api.fusion.FusionPlan;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.FusionBlock;
import net.calvolor.draconicnext.common.block.FusionCoreBlockEntity;
import net.calvolor.draconicnext.common.block.FusionInjectorBlockEntity;

/**
 * Client-side fusion crafting animation: one ball per participating injector, drifting
 * into a spinning ring around the core that closes and collapses, with arcs, sparks and
 * sounds along the way.
 */
public final class FusionCraftingEffects {

    /** One colour per recipe tier, blended lightly into the cyan tint. */
    static final int[] TIER_RGB = {
        0x3FB2FF,
        0xA548FF,
        0xFF8C1F,
        0xFF2440,
    };

    /** Base cyan of sparks and the tint blend. */
    static final int CYAN = 0x28D2F0;
    /** Colour of the arcs' glow. */
    static final int ARC_GLOW = 0x3CCBFF;

    // ----- sequence timing (fractions of the fusing progress) -----
    /** Formation ends here: the drift into orbit and the spin-up begin. */
    static final float FORM_END = 0.06f;
    /** Drift completes (for the slowest ball); ring orbit from here. */
    static final float DRIFT_END = 0.30f;
    /** Closing begins: tighter, darker, redder. */
    static final float CLOSE_START = 0.60f;
    /** Collapse fills the last stretch. */
    static final float COLLAPSE_START = 0.86f;

    // ----- geometry -----
    /** Orbit radius at drift completion. */
    static final double RING = 1.2;
    /** Per-ball size: over the well, at ring formation, closing. */
    static final float BALL_HOME = 0.42f, BALL_RING = 0.27f, BALL_CLOSE = 0.19f;

    /** Peak orbit speed, rad/tick. */
    static final double MAX_SPIN = 0.50;

    /** The completion aftermath lasts this many ticks (~600ms). */
    static final int AFTERMATH_TICKS = 12;
    /** Camera distance beyond which the particle density drops to zero. */
    private static final double SPARK_RANGE = 64;

    /** Participating injector → game time until which its item is shown lifted. */
    private static final Map<BlockPos, Long> LIFTED = new ConcurrentHashMap<>();

    /** Is {@code injector}'s item currently lifted by the crafting? */
    static boolean lifted(Level level, BlockPos injector) {
        Long until = LIFTED.get(injector);
        if (until == null) {
            return false;
        }
        // Inclusive test: an entry put at game time T with T + 3 keeps the item lifted through
        // tick T + 3, so it stays up briefly after the last refresh.
        if (level != null && until >= level.getGameTime()) {
            return true;
        }
        // Removes only if the stored deadline is still the one just read, so a fresh deadline put
        // by the crafting in the meantime is kept. A null level counts as expired.
        LIFTED.remove(injector, until);
        return false;
    }

    /** One ball over an injector. */
    static final class Ball {
        final BlockPos injector;
        /** Position in the participant list. */
        final int index;
        /** Angular slot around the core, by starting azimuth. */
        int slot;
        /** Point just in front of the injector, where its item sits. */
        final Vec3 item;
        /** Starting position in front of the injector. */
        final Vec3 home;
        /** The injector's facing as a unit vector. */
        final Vec3 facing;
        /** Per-ball drift duration factor (the slowest ball is 1). */
        final double pace;
        Vec3 pos, prevPos;
        float radius, prevRadius;
        float spin, prevSpin;   // radians
        /** 0 = normal, 1 = fully dark. */
        float dark, prevDark;
        /** Red glow while closing: 0 = none. */
        float red, prevRed;
        float alpha, prevAlpha;
        /** Smoothed injector charge. */
        float charge;
        /** Has the drift reached the ring? All arrived = vortex formed. */
        boolean arrived;

        Ball(BlockPos injector, int index, Vec3 item, Vec3 home, Vec3 facing, double pace) {
            this.injector = injector;
            this.index = index;
            this.item = item;
            this.home = home;
            this.facing = facing;
            this.pace = pace;
            this.prevPos = this.pos = home;
        }
    }

    /** One energy arc between two points or balls (-1 = use the fixed point). */
    static final class Arc {
        /**
         * Indices match Ball.index; -1 means the matching fixed point is used instead.
         */
        final int fromBall, toBall;
        final Vec3 from, to;
        final int life;
        final float width, jag;  // blocks, per-segment jitter scale
        long seed;
        int age;

        Arc(int fromBall, Vec3 from, int toBall, Vec3 to, int life, float width, float jag, long seed) {
            this.fromBall = fromBall;
            this.from = from;
            this.toBall = toBall;
            this.to = to;
            this.life = life;
            this.width = width;
            this.jag = jag;
            this.seed = seed;
        }
    }

    final List<Ball> balls = new ArrayList<>();
    final List<Arc> arcs = new ArrayList<>();
    final DEEffects.SparkList sparks = new DEEffects.SparkList();
    private final Random random = new Random();

    /** Participants the balls were built for (immutable); a change rebuilds. */
    private List<BlockPos> tracked = List.of();
    FusionController.Phase phase = FusionController.Phase.IDLE;
    private FusionController.Phase lastPhase = FusionController.Phase.IDLE;
    /** Charge or fusing progress, 0..1. */
    float progress, prevProgress;
    /** Recipe tier from the plan; picks the tint. */
    int tier;
    int tint = CYAN;

    // ----- completion animation -----
    float collapse, prevCollapse;
    long burstSeed;
    /** Ticks into the completion aftermath (-1 = none). */
    int aftermath = -1;
    /** Item rotation angle. */
    double itemSpin, prevItemSpin;
    /** Orbit angular velocity, rad/tick; also drives the rotation sound. */
    double omega;
    /** Current orbit angle, radians. */
    private double orbit;
    private boolean formed, locked;
    private int soundCooldown;
    private RotationSound sound;

    // ----- frame -----

    /** Steps the effects; called once per {@code FusionCoreBlockEntity} client tick. */
    public static void tick(FusionCoreBlockEntity core) {
        // Reuses the effects stored on the core and replaces the slot's content only when it is
        // not a FusionCraftingEffects.
        FusionCraftingEffects effects = core.clientEffects() instanceof FusionCraftingEffects e
            ? e : new FusionCraftingEffects();
        core.clientEffects(effects);
        effects.update(core);
    }

    private void update(FusionCoreBlockEntity core) {
        Level level = core.getLevel();
        if (level == null) {
            return;
        }
        Vec3 top = Vec3.atCenterOf(core.getBlockPos());

        // Previous values are copied before any change so the renderer can interpolate between
        // ticks.
        prevProgress = progress;
        prevCollapse = collapse;
        prevItemSpin = itemSpin;
        for (Ball ball : balls) {
            ball.prevPos = ball.pos;
            ball.prevRadius = ball.radius;
            ball.prevSpin = ball.spin;
            ball.prevDark = ball.dark;
            ball.prevRed = ball.red;
            ball.prevAlpha = ball.alpha;
        }

        sparks.tick();
        // The age rises before the check, so an arc with life 2 survives one tick and is dropped
        // on the second.
        arcs.removeIf(arc -> ++arc.age >= arc.life);
        for (Arc arc : arcs) {
            // A new seed every tick re-jitters each arc's shape, so arcs flicker.
            arc.seed = random.nextLong();
        }
        // Counts 0 to AFTERMATH_TICKS, then returns to -1. complete() sets 0 after this step, so
        // the first tick shows age 0.
        if (aftermath >= 0 && ++aftermath > AFTERMATH_TICKS) {
            aftermath = -1;
        }
        // Completion aftermath: spikes only in the first few ticks.
        if (aftermath >= 0 && aftermath < 6 && random.nextBoolean()) {
            spike(top, 0.9 + random.nextDouble() * 0.7, 3, 0.03f);
        }
        if (soundCooldown > 0) {
            soundCooldown--;
        }
        if (level.getGameTime() % 5L == 0L) {
            burstSeed = random.nextLong();
        }
        float density = density(top);

        // Events queued by the core: 2 = completed, 3 = aborted.
        for (int[] event = core.pollClientEvent(); event != null; event = core.pollClientEvent()) {
            if (event[0] == 2) {
                complete(level, top, density);
            } else if (event[0] == 3) {
                abort(level, top, density);
            }
        }

        phase = core.clientPhase();
        FusionPlan plan = core.plan();
        if (plan != null) {
            // Clamped so an out-of-range recipe tier cannot index outside TIER_RGB.
            tier = Mth.clamp(plan.recipeTier(), 0, TIER_RGB.length - 1);
            tint = mix(CYAN, TIER_RGB[tier], 0.16f);
        }

        if (phase == FusionController.Phase.IDLE || plan == null) {
            if (!balls.isEmpty()) {
                balls.clear();
            }
            tracked = List.of();
            progress = collapse = 0;
            lastPhase = FusionController.Phase.IDLE;
            locked = formed = false;
            omega = 0;
            itemSpin += 0.8;   // idle items keep turning slowly
            return;
        }
        // Order-sensitive list comparison; a reordered participant list also rebuilds.
        if (!core.participants().equals(tracked)) {
            rebuild(core, level);
        }

        float target = core.progressPermille() / 1000f;
        if (phase != lastPhase) {
            // prevProgress is set too, so the renderer does not interpolate across the phase jump.
            // Fusing restarts from 0; any other phase snaps to the server's value.
            progress = prevProgress = phase == FusionController.Phase.FUSING ? 0 : target;
            lastPhase = phase;
        }
        if (phase == FusionController.Phase.FUSING) {
            // At least 1 tick, which avoids dividing by zero.
            int total = Math.max(1, DraconicNext.core().fusionRules().fusingTicks(plan.recipeTier(), plan.injectorTier()));
            // Advances locally by one tick's share but stays within ±0.05 of the server's value.
            // For example, total 200 gives +0.005 per tick.
            progress = Mth.clamp(progress + 1f / total, target - 0.05f, target + 0.05f);
        } else if (phase == FusionController.Phase.READY) {
            progress = 1f;
        } else {
            // Closes 30% of the remaining gap each tick.
            progress += (target - progress) * 0.3f;   // ease toward the server's value
        }
        progress = Mth.clamp(progress, 0f, 1f);

        if (phase == FusionController.Phase.CHARGING) {
            charging(level, top, density);
        } else {
            fusing(core, level, top, density);
        }
        // Item spin speeds up with the orbit.
        itemSpin += 0.8 + 8.0 * omega;
    }

    /** (Re)builds one ball per participating injector and assigns their slots. */
    private void rebuild(FusionCoreBlockEntity core, Level level) {
        balls.clear();
        List<BlockPos> participants = core.participants();
        // Each ball drifts at its own pace, seeded by the core position so every
        // client agrees.
        Random paceRandom = new Random(core.getBlockPos().asLong());
        double[] paces = new double[participants.size()];
        double fastest = 0;
        for (int i = 0; i < paces.length; i++) {
            paces[i] = 0.7 + paceRandom.nextDouble() * 0.3;
            fastest = Math.max(fastest, paces[i]);
        }
        for (int i = 0; i < participants.size(); i++) {
            BlockPos pos = participants.get(i);
            // A missing injector entity falls back to facing up.
            Direction facing = level.getBlockEntity(pos) instanceof FusionInjectorBlockEntity injector
                ? injector.getBlockState().getValue(FusionBlock.FACING) : Direction.UP;
            Vec3 axis = new Vec3(facing.getStepX(), facing.getStepY(), facing.getStepZ());
            Vec3 wellTop = Vec3.atCenterOf(pos);
            // The item point and the starting point are the same: half a block out along the
            // facing.
            Ball ball = new Ball(pos.immutable(), i, wellTop.add(axis.scale(0.5)),
                wellTop.add(axis.scale(0.5)), axis, paces[i] / fastest);
            if (level.getBlockEntity(pos) instanceof FusionInjectorBlockEntity injector) {
                ball.charge = injector.clientCharge();   // no start-of-crafting flash
            }
            balls.add(ball);
        }
        // Angular slots in order of the balls' starting azimuth around the core.
        Vec3 top = Vec3.atCenterOf(core.getBlockPos());
        List<Ball> bySlot = new ArrayList<>(balls);
        bySlot.sort(Comparator.comparingDouble((Ball ball)
            -> azimuth(ball.home, top)));
        for (int s = 0; s < bySlot.size(); s++) {
            bySlot.get(s).slot = s;
        }
        // A copy, so a later change to the core's list is detected as a difference.
        tracked = List.copyOf(participants);
    }

    private void charging(Level level, Vec3 top, float density) {
        omega = 0;
        float rate = sparkDensity(density);
        for (Ball ball : balls) {
            float charge = level.getBlockEntity(ball.injector) instanceof FusionInjectorBlockEntity injector
                ? injector.clientCharge() : progress;
            // Closes 20% of the gap to the injector's charge per tick.
            ball.charge += (charge - ball.charge) * 0.2f;
            ball.pos = ball.home;

            float shown = ball.charge;
            // Reaches full appearance at a charge of about 0.91.
            float appear = (float) ease(Mth.clamp(shown * 1.1f, 0f, 1f));
            // Balls sit over their injectors at full size once any charge shows;
            // they fade in with the charge.
            ball.radius = shown <= 0.005f ? 0 : BALL_HOME;
            ball.alpha = Mth.clamp(0.12f + appear * 0.88f, 0f, 1f);
            // Slow spin, faster with the charge.
            ball.spin += (float) Math.toRadians(1f + 3f * shown);
            ball.red = 0;
            ball.dark = 0;

            // Near full charge the injector's item is lifted.
            if (shown > 0.85f) {
                // The deadline three ticks ahead keeps the item lifted until the charge has stayed
                // low for a few ticks.
                LIFTED.put(ball.injector, level.getGameTime() + 3L);
            }

            // Sparks rise more often as the charge climbs...
            if (random.nextFloat() < rate * (0.02f + 0.12f * shown)) {
                Vec3 dir = unit();
                sparks.add(spark(ball.item.add(dir.scale(0.18)),
                    dir.scale(0.02).add(0, 0.01, 0), 0.5f + 0.3f * shown,
                    8 + random.nextInt(8), CYAN));
            }
            // ...and arcs jump from the item to the core.
            if (random.nextFloat() < 0.006f + 0.045f * shown) {
                arcs.add(new Arc(-1, ball.item, -1, top.add(unit().scale(0.1)),
                    3, 0.028f, 0.14f, random.nextLong()));
                crackle(level, top, 1.0f, 0.9f + random.nextFloat() * 0.2f);
                // Three sparks at each end of the arc.
                for (int s = 0; s < 3; s++) {
                    sparks.add(spark(top, unit().scale(0.04), 0.6f,
                        8 + random.nextInt(8), CYAN));
                    sparks.add(spark(ball.item, unit().scale(0.03), 0.5f,
                        6 + random.nextInt(6), CYAN));
                }
            }
        }
    }

    private void fusing(FusionCoreBlockEntity core, Level level, Vec3 top, float density) {
        float progress = this.progress;
        float rate = sparkDensity(density);
        long now = level.getGameTime();
        int size = balls.size();

        if (!formed) {
            formed = true;
            locked = false;
            // Start the orbit at the angle that best fits the balls' current positions.
            double sx = 0, sz = 0;
            for (Ball ball : balls) {
                // Offset of each ball's azimuth from its slot angle. Averaging the sines and
                // cosines rather than the raw angles avoids the wrap at ±π. With no balls both
                // sums are 0 and atan2 gives 0.
                double off = azimuth(ball.home, top) - 2 * Math.PI * ball.slot / Math.max(1, size);
                sx += Math.sin(off);
                sz += Math.cos(off);
            }
            // The atan2 arguments are in (sin, cos) order, so this recovers the mean offset angle,
            // matching the cos/sin use for x and z in the slot position below.
            orbit = Math.atan2(sx, sz);
            // Ignition sound.
            level.playLocalSound(top.x, top.y, top.z, DEEffects.FUSION_COMPLETE,
                SoundSource.BLOCKS, 0.5f, 0.5f, false);
            // A burst of sparks over each well.
            for (Ball ball : balls) {
                for (int s = 0; s < 10; s++) {
                    sparks.add(spark(ball.home, unit().scale(0.05),
                        0.7f, 8 + random.nextInt(8), CYAN));
                }
            }
        }

        // Orbit speed ramps from the end of formation up to MAX_SPIN at the end.
        double spin = Mth.clamp((progress - FORM_END) / (1f - FORM_END), 0f, 1f);
        // Zero before FORM_END, then 0.012 + 0.488 * spin^2.3, which reaches MAX_SPIN (0.5) at
        // progress 1. For example, progress 0.53 gives spin 0.5 and omega ≈ 0.111.
        omega = progress < FORM_END ? 0 : 0.012 + 0.488 * Math.pow(spin, 2.3);
        orbit += omega;

        float hold = Mth.clamp((progress - CLOSE_START) / (1f - CLOSE_START), 0f, 1f);
        // The radius is at least RING, and wider when 0.62 blocks of circumference per ball need
        // more room: 13 balls give 13 * 0.62 / 2π ≈ 1.28. It shrinks linearly to 0 as hold reaches
        // 1.
        double vortexR = Math.max(RING, size * 0.62 / (2 * Math.PI)) * (1f - hold);
        // Fully dark at hold 0.625, which is progress 0.85.
        float dark = (float) ease(Mth.clamp(hold * 1.6f, 0f, 1f));
        // Red starts at hold 0.5 (progress 0.8) and is full at hold 0.9 (progress 0.96).
        float red = (float) ease(Mth.clamp((hold - 0.5f) / 0.4f, 0f, 1f));
        collapse = Mth.clamp((progress - COLLAPSE_START) / (1f - COLLAPSE_START), 0f, 1f);

        // The ring's plane tilts and precesses about the axis; the tilt flattens
        // as the ring closes.
        double wobble = -orbit * 0.2;
        // Tilt of the ring plane in radians, 0.2 before closing and 0 when fully closed.
        double breathe = 0.2 * (1f - hold);

        // Starts false with no balls, so an empty ring never locks in.
        boolean allArrived = size > 0;
        for (Ball ball : balls) {
            // Slots are spaced 2π / size apart around the orbit angle.
            double phase = orbit + 2 * Math.PI * ball.slot / Math.max(1, size);
            Vec3 corral = top.add(vortexR * Math.cos(phase),
                vortexR * Math.sin(breathe) * Math.sin(phase - wobble),
                vortexR * Math.sin(phase));
            // Each ball drifts from its injector to its slot at its own pace.
            double t = Mth.clamp((progress - FORM_END) / ((DRIFT_END - FORM_END) * ball.pace), 0, 1);
            double eased = ease(t);
            ball.arrived = t >= 1;
            allArrived &= ball.arrived;
            // Drifting balls arc upward along the way.
            ball.pos = ball.arrived ? corral : ball.home
                .add(corral.subtract(ball.home).scale(eased))
                .add(0, 0.35 * Math.sin(eased * Math.PI), 0);
            float r = (float) Mth.lerp(eased, BALL_HOME, BALL_RING);
            r = Mth.lerp(hold, r, BALL_CLOSE);
            // Balls shrink away late in the collapse.
            float devour = (float) ease(Mth.clamp((collapse - 0.55f) / 0.45f, 0f, 1f));
            ball.radius = r * (1f - devour);
            ball.alpha = 1f;
            ball.spin += (float) Math.toRadians(1 + 20 * spin);
            ball.dark = dark;
            ball.red = red;

            // Refreshed before the engulfed check below, so items stay lifted even after their
            // ball has shrunk away.
            LIFTED.put(ball.injector, now + 3L);   // keep the injector items lifted

            // Engulfed balls shed no sparks and start no arcs.
            if (ball.radius <= 0.01f) {
                continue;   // engulfed by the collapse
            }
            // Sparks shed from the ball's surface, reddening as it closes.
            if (random.nextFloat() < rate * (0.04f + 0.5f * (float) spin)) {
                Vec3 dir = unit();
                sparks.add(spark(ball.pos.add(dir.scale(ball.radius * 0.8)), dir.scale(0.025),
                    0.5f + 0.3f * (float) spin, 8 + random.nextInt(10), mix(CYAN, 0x8A1018, red)));
            }
            // Arcs to the next ball or into the core; they stop late in the collapse.
            if (ball.arrived && collapse < 0.7f && random.nextFloat() < 0.012f + 0.09f * (float) spin) {
                int next = neighbour(ball);
                // Neighbour arcs need at least two balls; with one ball, neighbour() would return
                // the ball itself.
                boolean toNeighbour = size > 1 && random.nextFloat() < 0.3f;
                arcs.add(toNeighbour
                    ? new Arc(ball.index, null, next, null, 2, 0.016f, 0.22f, random.nextLong())
                    : new Arc(ball.index, null, -1, top.add(unit().scale(0.12)), 2, 0.02f, 0.2f,
                        random.nextLong()));
                crackle(level, ball.pos, 0.7f, 0.95f + random.nextFloat() * 0.2f);
            }
        }

        if (allArrived && !locked) {
            // All balls have reached the ring: play the lock-in sound once; the rotation loop follows.
            locked = true;
            level.playLocalSound(top.x, top.y, top.z, DEEffects.FUSION_COMPLETE,
                SoundSource.BLOCKS, 1.5f, 0.5f, false);
        }
        // Starts a new looping instance whenever the previous one has stopped.
        if (locked && (sound == null || sound.isStopped())) {
            sound = new RotationSound(core, this, top);
            Minecraft.getInstance().getSoundManager().play(sound);
        }
        if (collapse > 0) {
            // Collapse: one crackle as it starts, then short spikes and sparks at the core.
            if (prevCollapse <= 0) {
                crackle(level, top, 1.2f, 0.6f);
            }
            if (random.nextFloat() < 0.35f + 0.5f * collapse) {
                spike(top, 0.45 + collapse * 0.7 * random.nextDouble(), 2, 0.022f);
            }
            if (random.nextFloat() < rate * collapse) {
                sparks.add(spark(top, unit().scale(0.06), 0.7f,
                    8 + random.nextInt(8), CYAN));
            }
        }
    }

    /** A short arc from {@code top} in a random direction. */
    private void spike(Vec3 top, double length, int life, float width) {
        arcs.add(new Arc(-1, top, -1, top.add(unit().scale(length)),
            life, width, 0.25f, random.nextLong()));
    }

    private void crackle(Level level, Vec3 pos, float volume, float pitch) {
        if (soundCooldown > 0) {
            return;
        }
        // The countdown happens at the start of update: set at tick T, it reaches 0 at T + 2.
        soundCooldown = 2;   // at most one crackle every two ticks
        level.playLocalSound(pos.x, pos.y, pos.z, DEEffects.ENERGY_BOLT,
            SoundSource.BLOCKS, volume, pitch, false);
    }

    /** Completion: a burst of sparks and spikes from the core, then the end sounds. */
    private void complete(Level level, Vec3 top, float density) {
        aftermath = 0;
        burstSeed = random.nextLong();
        // 100 sparks at full density, 50 when decreased, and 25 when the density is 0.
        int count = Math.round(100 * sparkDensity(density));
        for (int i = 0; i < count; i++) {
            Vec3 dir = unit();
            double speed = 0.04 + random.nextDouble() * 0.10;
            sparks.add(spark(top, dir.scale(speed), 0.9f, 10 + random.nextInt(12),
                i % 4 == 0 ? 0xFFFFFF : CYAN));
        }
        for (int i = 0; i < 8; i++) {   // beams off the collapse
            spike(top, 0.8 + 0.8 * random.nextDouble(), 3 + random.nextInt(3), 0.03f);
        }
        level.playLocalSound(top.x, top.y, top.z, DEEffects.FUSION_COMPLETE,
            SoundSource.BLOCKS, 2f, 1f, false);
        level.playLocalSound(top.x, top.y, top.z, DEEffects.ENERGY_BOLT,
            SoundSource.BLOCKS, 1.2f, 0.7f, false);
        endCraft();
    }

    /** Abort: red sparks burst from each ball and from the core, with buzz and boom sounds. */
    private void abort(Level level, Vec3 top, float density) {
        float rate = sparkDensity(density);
        for (Ball ball : balls) {
            if (ball.radius <= 0.01f) {
                continue;
            }
            // For example, 12 * 0.25 gives 3 sparks per ball.
            for (int i = 0; i < Math.round(12 * rate); i++) {
                sparks.add(spark(ball.pos,
                    new Vec3(random.nextDouble() - 0.5, random.nextDouble() - 0.2,
                        random.nextDouble() - 0.5).scale(0.2),
                    0.9f, 12 + random.nextInt(12), 0xFF5030));
            }
        }
        for (int i = 0; i < Math.round(30 * rate); i++) {   // the shockwave
            sparks.add(spark(top, unit().scale(0.12),
                0.9f, 10 + random.nextInt(10), 0xFF5030));
        }
        level.playLocalSound(top.x, top.y, top.z, DEEffects.ELECTRIC_BUZZ,
            SoundSource.BLOCKS, 1.2f, 0.6f, false);
        level.playLocalSound(top.x, top.y, top.z, DEEffects.BOOM,
            SoundSource.BLOCKS, 0.5f, 1.6f, false);
        endCraft();
    }

    private void endCraft() {
        balls.clear();
        // Ball indices refer to the list just cleared, so arcs tied to a ball must go. Free arcs
        // such as the completion spikes keep playing.
        arcs.removeIf(arc -> arc.fromBall >= 0 || arc.toBall >= 0);   // arcs not tied to a ball linger
        tracked = List.of();
        locked = formed = false;
        prevCollapse = collapse = 0;
        omega = 0;
    }

    private static double azimuth(Vec3 pos, Vec3 top) {
        return Math.atan2(pos.z - top.z, pos.x - top.x);
    }

    /** The index of the ball in the next angular slot. */
    private int neighbour(Ball ball) {
        // Only called while iterating the balls, so the list is not empty here.
        int slot = (ball.slot + 1) % balls.size();
        for (Ball other : balls) {
            if (other.slot == slot) {
                return other.index;
            }
        }
        // Falls back to the ball itself when no ball holds the next slot.
        return ball.index;
    }

    /** Linear blend of two 0xRRGGBB colours. */
    static int mix(int rgbA, int rgbB, float frac) {
        frac = Mth.clamp(frac, 0f, 1f);
        // Blends each channel separately; the cast truncates toward zero.
        int r = (int) Mth.lerp(frac, rgbA >> 16 & 0xFF, rgbB >> 16 & 0xFF);
        int g = (int) Mth.lerp(frac, rgbA >> 8 & 0xFF, rgbB >> 8 & 0xFF);
        int b = (int) Mth.lerp(frac, rgbA & 0xFF, rgbB & 0xFF);
        return r << 16 | g << 8 | b;
    }

    /** 0..1 particle density from the camera distance and the particle setting. */
    private static float density(Vec3 pos) {
        Minecraft mc = Minecraft.getInstance();
        // Compares squared distances, against 4096 for 64 blocks.
        if (mc.gameRenderer.mainCamera().position().distanceToSqr(pos) > SPARK_RANGE * SPARK_RANGE) {
            return 0f;
        }
        ParticleStatus setting = mc.options.particles().get();
        // Any other setting gives 0.
        return setting == ParticleStatus.ALL ? 1f : setting == ParticleStatus.DECREASED ? 0.5f : 0f;
    }

    /** Sparks never fully stop: a quarter density at minimum. */
    private static float sparkDensity(float density) {
        // A density of 0, from distance or the particle setting, still yields 0.25.
        return density > 0 ? density : 0.25f;
    }

    private Vec3 unit() {
        return DEEffects.randomUnit(random);
    }

    private DEEffects.Spark spark(Vec3 pos, Vec3 motion, float scale, int maxAge, int rgb) {
        DEEffects.Spark spark = new DEEffects.Spark(random, pos);
        spark.mx = motion.x;
        spark.my = motion.y;
        spark.mz = motion.z;
        spark.maxAge = maxAge;
        spark.baseScale = spark.scale = scale;
        spark.red = (rgb >> 16 & 0xFF) / 255f;
        spark.green = (rgb >> 8 & 0xFF) / 255f;
        spark.blue = (rgb & 0xFF) / 255f;
        return spark;
    }

    /** Symmetric ease in-out. */
    static double ease(double t) {
        t = Mth.clamp(t, 0, 1);
        // Smoothstep: ease(0.25) = 0.156 and ease(0.5) = 0.5.
        return t * t * (3 - 2 * t);
    }

    /** Back ease-out: overshoots past 1, then settles. */
    static float popIn(float t) {
        if (t >= 1) {
            return 1f;
        }
        float c1 = 1.7f;
        float u = t - 1;
        // Gives 0 at t = 0 and rises above 1 before the end: t = 0.8 gives about 1.046. Values
        // below 0 are not clamped.
        return 1 + (c1 + 1) * u * u * u + c1 * u * u;
    }

    // ----- rotation sound -----

    /** Loops at the core while the ring is locked, speeding up with the spin. */
    private static final class RotationSound extends AbstractTickableSoundInstance {
        private final FusionCoreBlockEntity core;
        private final FusionCraftingEffects effects;

        RotationSound(FusionCoreBlockEntity core, FusionCraftingEffects effects, Vec3 pos) {
            super(DEEffects.FUSION_ROTATION, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.core = core;
            this.effects = effects;
            x = pos.x;
            y = pos.y;
            z = pos.z;
            looping = true;
            volume = 1.5f;
            pitch = 0.5f;
        }

        @Override
        public void tick() {
            // Stops when the crafting ends (endCraft clears locked), the phase leaves
            // fusing, or a new effects object takes the core's slot.
            if (core.isRemoved() || core.clientEffects() != effects || !effects.locked
                || (effects.phase != FusionController.Phase.FUSING
                && effects.phase != FusionController.Phase.READY)) {
                stop();
                return;
            }
            // Pitch and volume rise with the orbit speed.
            float power = (float) (effects.omega / MAX_SPIN);
            // Pitch ranges from 0.5 to 2.0, and volume from 1.5 to 2.0 at MAX_SPIN.
            pitch = 0.5f + 1.5f * Mth.clamp(power, 0f, 1f);
            volume = 1.5f + 0.5f * power;
        }
    }
}
