package net.calvolor.draconicnext.common.guardian.phase;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianPhase;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;
import net.calvolor.draconicnext.api.guardian.ShieldHit;
import net.calvolor.draconicnext.common.guardian.ChaosCrystalRise;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianFightManager;
import net.calvolor.draconicnext.common.guardian.GuardianSounds;
import net.calvolor.draconicnext.common.guardian.GuardianWither;

import org.jspecify.annotations.Nullable;

/**
 * The scripted death of the Guardian. It follows the {@link GuardianTimeline}
 * stages and completes the death sequence once the clock reaches tick 296.
 * <p>
 * Movement steers directly toward a scripted point each tick, blended in
 * from the momentum the Guardian carried when the phase began.
 */
public class DyingPhase extends GuardianPhaseInstance {

    /** Radius the loose spiral settles at before the reaction dive. */
    private static final double SPIRAL_RADIUS = 28.0D;

    /** Radius reached at the end of the reaction dive. */
    private static final double REACTION_RADIUS = 7.0D;

    /** Height above the anchor it settles at for the reaction phase. */
    private static final double SPIRAL_LIFT = 5.0D;

    /** Total sweep of the loose spiral, about the anchor. */
    private static final double SPIRAL_SWEEP = Math.PI * 1.6D;

    /** Sweep completed during the reaction dive. */
    private static final double REACTION_SWEEP = Math.PI * 1.4D;

    /**
     * Ticks over which the body hands over from existing momentum to the
     * scripted path, so neither takes over with a visible snap.
     */
    private static final float MOMENTUM_HANDOVER = 20.0F;

    /** Whether this is the merged Devourer death. */
    private boolean devourerDeath;

    /** Fixed point the orbit winds about. */
    private @Nullable Vec3 anchor;

    /** Where the Guardian was when the script took over. */
    private Vec3 startPosition = Vec3.ZERO;

    /** Velocity it was carrying when the script took over. */
    private Vec3 startMotion = Vec3.ZERO;

    /** Radius it was orbiting at on entry. */
    private double startRadius;

    /** Angle it occupies on orbit at entry, so the move starts in place. */
    private double startAngle;

    public DyingPhase(DraconicGuardian guardian) {
        super(guardian);
    }

    @Override
    public GuardianPhase type() {
        return GuardianPhase.DYING;
    }

    @Override
    public void init() {
        // Health is pinned at 1 here and every server tick, so the health check in isEnded never
        // ends this phase while the script runs.
        this.guardian.setHealth(1.0F);
        this.anchor = null;
        // The client only reads the synced flag. Its path is built lazily in clientTick once death
        // ticks arrive.
        if (this.guardian.level().isClientSide()) {
            this.devourerDeath = this.guardian.isDevourerDeath();
            return;
        }
        GuardianFightManager fight = this.guardian.fight();
        // A death counts as a Devourer death if the Guardian is already flagged or the fight is
        // set to summon one.
        this.devourerDeath = this.guardian.isDevourerDeath()
            || (fight != null && fight.willSummonDevourer());
        // An untouched transform clock is marked with -1 for a Devourer
        // death; otherwise it is reset.
        if (!this.devourerDeath) {
            this.guardian.setDevourerTransformTicks(0);
        } else if (this.guardian.getDevourerTransformTicks() == 0) {
            // The -1 marker is read as 0 by driveCrystalRise, so boring starts from transform tick
            // 1.
            this.guardian.setDevourerTransformTicks(-1);
        }
        // The Guardian dies with an empty shield.
        if (this.guardian.getShieldPower() > 0.0F) {
            this.guardian.setShieldPower(0.0F);
        }
        // Retire the withers around the Guardian.
        for (GuardianWither wither : this.guardian.level().getEntitiesOfClass(
            GuardianWither.class, this.guardian.getBoundingBox().inflate(512.0D))) {
            // The search box is the bounding box grown by 512 blocks on every side, a cube rather
            // than a sphere.
            wither.discard();
        }
        this.initializePath();
    }

    /**
     * Locks the orbit anchor and captures the entry conditions the path
     * starts from.
     */
    private void initializePath() {
        BlockPos origin = this.guardian.arenaOrFallback();
        this.anchor = new Vec3(origin.getX() + 0.5D,
            origin.getY() + (this.devourerDeath ? GuardianTimeline.DEVOURER_ANCHOR_HEIGHT : GuardianTimeline.DEATH_ANCHOR_HEIGHT),
            origin.getZ() + 0.5D);

        this.startPosition = this.guardian.position();
        this.startMotion = this.guardian.getDeltaMovement();
        double dx = this.startPosition.x - this.anchor.x;
        double dz = this.startPosition.z - this.anchor.z;
        // The radius has a floor of 18. A Guardian entering 5 blocks from the anchor is still
        // scripted at 18 and reaches it through the momentum handover. At the anchor itself,
        // atan2(0, 0) gives angle 0.
        this.startRadius = Math.max(Math.sqrt(dx * dx + dz * dz), 18.0D);
        this.startAngle = Math.atan2(dz, dx);
    }

    @Override
    public void serverTick(ServerLevel level) {
        // The first server tick of the phase is tick 1, not 0.
        int ticks = this.guardian.getDeathTicks() + 1;
        this.guardian.setDeathTicks(ticks);
        this.guardian.setHealth(1.0F);

        // Set up the path lazily if it has not been initialized yet.
        if (this.anchor == null) {
            this.initializePath();
        }

        // Scripted steering stops at BUILDUP_END. From then on, only the leftover velocity decays.
        if (ticks < GuardianTimeline.BUILDUP_END) {
            this.followScript(ticks);
        } else {
            // After the collapse the Guardian only drifts to a stop.
            this.settle();
        }

        if (GuardianTimeline.crateringAt(ticks)) {
            this.crater(level, ticks);
        }
        if (this.devourerDeath) {
            this.driveCrystalRise(level, ticks);
        }
        this.cues(level, ticks);

        // The experience orb is spawned only when mob drops are enabled. The death sequence
        // completes either way.
        if (ticks >= GuardianTimeline.END_TICK) {
            int experience = GuardianTimeline.experienceAt(ticks);
            if (experience > 0 && level.getGameRules().get(GameRules.MOB_DROPS)) {
                ExperienceOrb.award(level, this.guardian.position(), experience);
            }
            this.guardian.completeDeathSequence(level);
        }
    }

    /**
     * Where the Guardian is meant to be on the {@link GuardianTimeline}
     * curve at this age.
     */
    private Vec3 scriptedPoint(int ticks) {
        // The spiral only ever tightens. A start radius of 40 shrinks to 28, while a start radius
        // of 20 stays at 20.
        double settled = Math.min(this.startRadius, SPIRAL_RADIUS);
        switch (GuardianTimeline.stageAt(ticks)) {
            case SPIRAL -> {
                float p = GuardianTimeline.smooth(GuardianTimeline.progress(ticks, 0, GuardianTimeline.SPIRAL_END));
                double radius = Mth.lerp(p, this.startRadius, settled);
                double angle = this.startAngle + SPIRAL_SWEEP * p;
                // Periodic dips make the flight look erratic.
                double stall = Math.max(0.0D, Math.sin(p * Math.PI * 4.0D) - 0.72D) * -10.0D;
                // The stall term is non-zero only where sin(4πp) exceeds 0.72. That gives two
                // short dips over the stage, each at most (1 − 0.72) × 10 = 2.8 blocks.
                double y = Mth.lerp(p, this.startPosition.y, this.anchor.y + SPIRAL_LIFT)
                    + Math.sin(angle * 1.1D) * 3.0D + stall;
                return new Vec3(this.anchor.x + Math.cos(angle) * radius, y,
                    this.anchor.z + Math.sin(angle) * radius);
            }
            case REACTION -> {
                float p = GuardianTimeline.smooth(GuardianTimeline.progress(ticks, GuardianTimeline.SPIRAL_END, GuardianTimeline.REACTION_END));
                // The radius starts from the same settled value the spiral ends on.
                double radius = Mth.lerp(p, settled, REACTION_RADIUS);
                // The angle continues from the full spiral sweep, so the orbit does not jump back
                // when the stage changes.
                double angle = this.startAngle + SPIRAL_SWEEP + REACTION_SWEEP * p;
                // Dropping out of the loose orbit down to the anchor height.
                double y = this.anchor.y + SPIRAL_LIFT * (1.0D - p)
                    + Math.sin(angle * 1.3D) * (1.0D - p) * 2.0D;
                return new Vec3(this.anchor.x + Math.cos(angle) * radius, y,
                    this.anchor.z + Math.sin(angle) * radius);
            }
            default -> {
                float p = GuardianTimeline.smooth(GuardianTimeline.progress(ticks, GuardianTimeline.REACTION_END, GuardianTimeline.SUSPENSION_END));
                Vec3 current = this.guardian.position();
                // The target is a fraction p of the gap between the current position and the
                // anchor. It is recomputed each tick, so it acts as a pull that reaches the anchor
                // only when p hits 1.
                return current.add(this.anchor.subtract(current).scale(p));
            }
        }
    }

    /**
     * Steers the body along the scripted path. Velocity is driven directly
     * and blended with the carried-over momentum only at the start.
     */
    private void followScript(int ticks) {
        Vec3 pull = this.scriptedPoint(ticks).subtract(this.guardian.position());
        Vec3 motion;
        double gain = ticks < GuardianTimeline.SPIRAL_END ? 0.16D : 0.24D;
        // Raw blend is ticks / 20 before smoothing: 0.5 at tick 10, and 1 from tick 20 on.
        float blend = GuardianTimeline.smooth(net.minecraft.util.Mth.clamp(
            ticks / MOMENTUM_HANDOVER, 0.0F, 1.0F));
        // At blend 0 the Guardian keeps its entry velocity. At blend 1 it keeps 35% of its current
        // velocity and adds 0.65 × gain of the offset, e.g. 0.104 of the gap per tick while
        // spiralling (gain 0.16).
        motion = this.startMotion.scale(1.0F - blend)
            .add(this.guardian.getDeltaMovement().scale(0.35D * blend))
            .add(pull.scale(gain * 0.65D * blend));
        this.guardian.setDeltaMovement(motion);
        this.guardian.move(MoverType.SELF, motion);
        // Yaw is only updated above about 0.045 blocks per tick of horizontal speed, because the
        // heading of a near-zero vector is unstable.
        if (motion.horizontalDistanceSqr() > 0.002D) {
            float yaw = DraconicGuardian.yawToward(motion.x, motion.z);
            // This turns 28% of the remaining angle per tick. wrapDegrees makes it turn the short
            // way round.
            this.guardian.setYRot(this.guardian.getYRot()
                + net.minecraft.util.Mth.wrapDegrees(yaw - this.guardian.getYRot()) * 0.28F);
        }
        // A dying thing tips with its fall.
        this.guardian.setXRot(net.minecraft.util.Mth.clamp((float)(-motion.y * 18.0D), -45.0F, 45.0F));
        this.guardian.yBodyRot = this.guardian.getYRot();
    }

    /**
     * Damps the remaining motion once the scripted path is over.
     */
    private void settle() {
        // Velocity drops to 35% each tick. Once below 0.01 blocks per tick, it is no longer
        // applied as movement.
        Vec3 motion = this.guardian.getDeltaMovement().scale(0.35D);
        this.guardian.setDeltaMovement(motion);
        if (motion.lengthSqr() > 1.0E-4D) {
            this.guardian.move(MoverType.SELF, motion);
        }
    }

    /**
     * Fires the authored sound cue at its exact timeline tick.
     */
    private void cues(ServerLevel level, int ticks) {
        double x = this.guardian.getX();
        double y = this.guardian.getY();
        double z = this.guardian.getZ();
        // Each cue fires once because the server advances ticks by exactly one. The timeline
        // constants must be compile-time constants and distinct, or the switch will not compile.
        switch (ticks) {
            case GuardianTimeline.SPIRAL_END ->
                GuardianSounds.play(level, x, y, z, "guardian_crystal_unstable", 8.0F, 0.55F, 256.0D);
            case GuardianTimeline.SUSPENSION_END
                    -> GuardianSounds.play(level, x, y, z, "guardian_electric_buzz", 10.0F, 0.45F, 256.0D);
            case GuardianTimeline.DISINTEGRATION_END
                    -> level.playSound(null, x, y, z, SoundEvents.ENDER_DRAGON_GROWL,
                    SoundSource.HOSTILE, 18.0F, 0.42F);
            case GuardianTimeline.BUILDUP_END ->
                GuardianSounds.play(level, x, y, z, "guardian_discharge", 14.0F, 0.35F, 256.0D);
            case GuardianTimeline.SHOCKWAVE_TICK -> {
                // The shockwave: knocks back everything near the Guardian.
                shockwave(level);
                GuardianSounds.play(level, x, y, z, "guardian_explosion", 24.0F, 0.7F, 512.0D);
            }
            default -> {
            }
        }
    }

    /**
     * The death pulse's body: an outward knockback on everything within
     * reach of the Guardian, except the Guardian and its withers.
     */
    private void shockwave(ServerLevel level) {
        Vec3 core = this.guardian.position().add(0.0D, GuardianTimeline.CORE_HEIGHT, 0.0D);
        double reach = GuardianTimeline.SHOCKWAVE_RADIUS;
        // The Guardian itself is excluded by the query. The cube from inflate is trimmed to a
        // sphere by the distance test below.
        for (Entity entity : level.getEntities(this.guardian,
            this.guardian.getBoundingBox().inflate(reach))) {
            if (entity instanceof DraconicGuardian || entity instanceof GuardianWither) {
                continue;
            }
            Vec3 offset = entity.position().subtract(core);
            // The distance is clamped to at least 1 so an entity at the core does not divide by
            // zero.
            double distance = Math.max(offset.length(), 1.0D);
            if (distance > reach) {
                continue;
            }
            // Falls off with distance, and always lifts a little.
            double strength = 3.5D * (1.0D - distance / reach);
            // Strength is 3.5 × (1 − d / reach). At half reach an entity is pushed 1.75 outward
            // and 0.635 up. At the edge it still gets the 0.25 lift.
            Vec3 push = offset.scale(1.0D / distance);
            entity.push(push.x * strength, 0.25D + strength * 0.22D, push.z * strength);
            // hurtMarked makes the server send the new velocity to the client.
            entity.hurtMarked = true;
        }
    }

    /**
     * The floor giving way: the hole widens ring by ring as the timeline
     * advances. Each ring is cleared only on the tick it becomes due, so
     * the crater advances rather than appearing.
     */
    private void crater(ServerLevel level, int ticks) {
        BlockPos origin = this.guardian.arenaOrigin();
        if (origin == null || !level.getGameRules().get(GameRules.MOB_GRIEFING)) {
            return;
        }
        // Only the ring between last tick's reach and this tick's reach is cleared. If the reach
        // did not grow, nothing is cleared.
        double from = GuardianTimeline.craterReach(ticks - 1);
        double to = GuardianTimeline.craterReach(ticks);
        if (to <= from) {
            return;
        }

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int reach = (int) Math.ceil(to);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double distance = Math.sqrt((double) dx * dx + dz * dz);
                // Only the band this step opens, not whole discs again.
                if (distance < from || distance > to) {
                    continue;
                }
                for (int y = origin.getY() - GuardianTimeline.craterDepth(distance);
                     y <= origin.getY() + GuardianTimeline.CRATER_HEIGHT; y++) {
                    pos.set(origin.getX() + dx, y, origin.getZ() + dz);
                    // The arena origin block itself is never removed.
                    if (pos.equals(origin)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    // Blocks with negative destroy speed are unbreakable and are left in place.
                    if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) {
                        continue;
                    }
                    // Break effects are only shown for a sample of blocks.
                    if (this.random.nextInt(40) == 0) {
                        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK,
                            pos, Block.getId(state));
                    }
                    // UPDATE_CLIENTS sends the change without neighbour updates, unlike the
                    // UPDATE_ALL used when boring.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }

        // An explosion somewhere within this radius, now and again.
        if (ticks % GuardianTimeline.CRATER_BLAST_INTERVAL == 0) {
            // The blast point is uniform over a square of side 2 × reach, so it can land outside
            // the crater at the corners.
            double bx = origin.getX() + 0.5D + (this.random.nextDouble() - 0.5D) * to * 2.0D;
            double bz = origin.getZ() + 0.5D + (this.random.nextDouble() - 0.5D) * to * 2.0D;
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, true, true,
                bx, origin.getY() + 2.0D, bz, 2, 1.0D, 1.0D, 1.0D, 0.0D);
            GuardianSounds.play(level, origin.getX() + 0.5D, origin.getY() + 0.5D,
                origin.getZ() + 0.5D, "guardian_boom", 12.0F, 0.5F, 256.0D);
        }
    }

    /**
     * Advances the Devourer transform clock along the timeline and clears
     * the crystal's path for every transform tick passed.
     */
    private void driveCrystalRise(ServerLevel level, int ticks) {
        int transform = GuardianTimeline.devourerTransformAt(ticks);
        if (transform <= 0) {
            return;
        }
        // Stored -1 or 0 both start the catch-up at transform tick 1. A jump of several transform
        // ticks bores every one in between.
        int previous = Math.max(0, this.guardian.getDevourerTransformTicks());
        this.guardian.setDevourerTransformTicks(transform);
        // Catch up on every transform tick since the last one.
        for (int tick = previous + 1; tick <= transform; tick++) {
            this.bore(level, tick);
        }
    }

    /**
     * Clears the column of blocks the crystal rises through on this tick.
     */
    private void bore(ServerLevel level, int transformTicks) {
        BlockPos origin = this.guardian.arenaOrigin();
        if (origin == null || !level.getGameRules().get(GameRules.MOB_GRIEFING)) {
            return;
        }

        // The rise fraction is capped at 1. Tick 120 samples riseAt(0.5), and every tick after 240
        // samples riseAt(1), so the bore stops there.
        float duration = 240.0F;
        double before = ChaosCrystalRise.riseAt(Math.min((transformTicks - 1) / duration, 1.0F));
        double now = ChaosCrystalRise.riseAt(Math.min(transformTicks / duration, 1.0F));
        if (now <= before) {
            return;
        }

        int from = (int) Math.floor(origin.getY() + Math.max(before, 0.0D));
        // The column starts at the previous rise height (never below the origin) and clears 2
        // blocks above the new height.
        int to = (int) Math.ceil(origin.getY() + now) + 2;
        int r = ChaosCrystalRise.BORE_RADIUS;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = from; y <= to; y++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // This keeps a round disc of radius r rather than the full square.
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    pos.set(origin.getX() + dx, y, origin.getZ() + dz);
                    if (pos.equals(origin)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) {
                        continue;
                    }
                    if (this.random.nextInt(6) == 0) {
                        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK,
                            pos, Block.getId(state));
                    }
                    // The crystal needs somewhere to grow into, so its path
                    // has to be empty.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    @Override
    public void clientTick() {
        int ticks = this.guardian.getDeathTicks();
        // Death ticks are read rather than counted on this side, and nothing is drawn until the
        // first tick arrives.
        if (ticks <= 0) {
            return;
        }
        boolean devourer = this.guardian.isDevourerDeath();
        // The anchor height differs between the two kinds of death, so the path is rebuilt if the
        // synced flag changes.
        if (this.anchor == null || devourer != this.devourerDeath) {
            this.devourerDeath = devourer;
            this.initializePath();
        }

        Vec3 core = this.guardian.position().add(0.0D, GuardianTimeline.CORE_HEIGHT, 0.0D);
        switch (GuardianTimeline.stageAt(ticks)) {
            case SPIRAL -> this.ventTrail(core, ticks);
            case REACTION, SUSPENSION -> {
                this.ventTrail(core, ticks);
                this.deathArcs(core, ticks);
            }
            case DISINTEGRATION, BUILDUP -> {
                this.deathArcs(core, ticks);
                this.energyStreams(core, ticks);
                if (ticks % 2 == 0) {
                    // Passing a fixed tick gives this extra pair a constant phase, so it holds
                    // still while the main arcs travel.
                    this.deathArcs(core, GuardianTimeline.SUSPENSION_END);
                }
            }
            case COLLAPSE -> this.collapseInrush(core, ticks);
            case AFTERMATH -> {
                // One burst on the shockwave tick.
                if (ticks == GuardianTimeline.SHOCKWAVE_TICK) {
                    this.shockwaveBurst(core);
                }
            }
            default -> {
            }
        }
    }

    private void particle(ParticleOptions type, Vec3 pos, double mx, double my, double mz) {
        this.guardian.level().addParticle(type, true, true, pos.x, pos.y, pos.z, mx, my, mz);
    }

    /**
     * Ember vents trailing behind the body, plus occasional smoke from
     * one wing. Both grow with the severity of the death.
     */
    private void ventTrail(Vec3 core, int ticks) {
        float severity = GuardianTimeline.progress(ticks, 0, GuardianTimeline.SUSPENSION_END);
        Vec3 back = this.guardian.getDeltaMovement().scale(-1.0D);
        // A nearly stationary body trails straight down.
        back = back.length() < 0.01D ? new Vec3(0.0D, -1.0D, 0.0D) : back.normalize();

        // Ember count grows from 2 to 6 with severity, and spread grows from 1.2 to 3.7 blocks.
        int embers = 2 + (int)(severity * 4.0F);
        double spread = 1.2D + severity * 2.5D;
        for (int i = 0; i < embers; i++) {
            Vec3 at = core.add(back.scale(6.0D * i / embers))
                .add((this.random.nextDouble() - 0.5D) * spread,
                    (this.random.nextDouble() - 0.5D) * spread * 0.6D,
                    (this.random.nextDouble() - 0.5D) * spread);
            this.particle(ParticleTypes.FLAME, at,
                back.x * 0.09D, back.y * 0.09D - 0.02D, back.z * 0.09D);
        }

        if (this.random.nextFloat() < 0.12F + severity * 0.25F) {
            // Smoke comes from one of two points 7 blocks either side of the core, along the body
            // yaw.
            double side = this.random.nextBoolean() ? 7.0D : -7.0D;
            double yaw = Math.toRadians(this.guardian.yBodyRot);
            Vec3 wing = core.add(Math.cos(yaw) * side, -0.5D, Math.sin(yaw) * side);
            for (int i = 0; i < 6; i++) {
                this.particle(ParticleTypes.LARGE_SMOKE, wing,
                    (this.random.nextDouble() - 0.5D) * 0.12D,
                    -0.08D - this.random.nextDouble() * 0.1D,
                    (this.random.nextDouble() - 0.5D) * 0.12D);
            }
        }
    }

    /**
     * Two wavering arcs struck between the anchor and the body, growing
     * wider as the death progresses.
     */
    private void deathArcs(Vec3 core, int ticks) {
        if (this.anchor == null) {
            return;
        }
        Vec3 line = core.subtract(this.anchor);
        double length = line.length();
        if (length < 0.1D) {
            return;
        }
        Vec3 dir = line.scale(1.0D / length);
        // The reference axis switches when the line is nearly vertical, so the cross product never
        // collapses to zero.
        Vec3 side = dir.cross(Math.abs(dir.y) > 0.9D
            ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D)).normalize();

        double amplitude = 0.6D + GuardianTimeline.progress(ticks, GuardianTimeline.SPIRAL_END, GuardianTimeline.SUSPENSION_END) * 0.9D;
        // Points are about one per block, capped at 40 per strand.
        int steps = (int) Math.min(length, 40.0D);
        if (steps <= 0) {
            return;
        }
        for (int strand = 0; strand < 2; strand++) {
            // The second strand is offset by π, mirroring the first.
            double phase = ticks * 0.35D + strand * Math.PI;
            for (int i = 0; i <= steps; i++) {
                double along = (double) i / steps;
                Vec3 at = this.anchor.add(line.scale(along))
                    .add(side.scale(Math.sin(along * 12.0D + phase) * amplitude));
                this.particle(ParticleTypes.END_ROD, at,
                    dir.x * 0.05D, dir.y * 0.05D, dir.z * 0.05D);
            }
        }
    }

    /**
     * Spiralling energy streams drawn inward into the body, growing in
     * number and tightening as the stage progresses.
     */
    private void energyStreams(Vec3 core, int ticks) {
        float p = GuardianTimeline.progress(ticks, GuardianTimeline.SUSPENSION_END, GuardianTimeline.BUILDUP_END);
        // Stream count grows from 3 to 8, while radius shrinks from 9 to 4.05 blocks.
        int streams = 3 + (int)(p * 5.0F);
        double radius = 9.0D * (1.0D - p * 0.55D);
        for (int s = 0; s < streams; s++) {
            double angle = ticks * 0.22D + s * Math.PI * 2.0D / streams;
            for (int i = 0; i < 4; i++) {
                double t = i / 4.0D;
                double spin = angle + t * 1.6D;
                double r = radius * (1.0D - t * 0.4D);
                Vec3 at = core.add(Math.cos(spin) * r, -1.5D + t * 5.0D,
                    Math.sin(spin) * r);
                Vec3 pull = core.subtract(at).scale(0.06D + p * 0.09D);
                this.particle(ParticleTypes.END_ROD, at, pull.x, pull.y, pull.z);
            }
        }
    }

    /**
     * Particles rushing in on the Guardian from a shrinking shell.
     */
    private void collapseInrush(Vec3 core, int ticks) {
        float p = GuardianTimeline.progress(ticks, GuardianTimeline.BUILDUP_END, GuardianTimeline.SHOCKWAVE_TICK);
        // The shell shrinks from 14 to 5.6 blocks across the collapse.
        double radius = 14.0D * (1.0D - p * 0.6D);
        for (int i = 0; i < 12; i++) {
            double theta = this.random.nextDouble() * Math.PI * 2.0D;
            // Taking acos of a uniform value spreads points evenly over the sphere. The vertical
            // axis is then squashed to 60%.
            double phi = Math.acos(1.0D - 2.0D * this.random.nextDouble());
            Vec3 at = core.add(Math.sin(phi) * Math.cos(theta) * radius,
                Math.cos(phi) * radius * 0.6D,
                Math.sin(phi) * Math.sin(theta) * radius);
            Vec3 pull = core.subtract(at).scale(0.22D + p * 0.3D);
            this.particle(ParticleTypes.END_ROD, at, pull.x, pull.y, pull.z);
        }
    }

    /**
     * The death pulse: an explosion at the core and a ring of flames
     * thrown outward.
     */
    private void shockwaveBurst(Vec3 core) {
        this.particle(ParticleTypes.EXPLOSION_EMITTER, core, 0.0D, 0.0D, 0.0D);
        for (int i = 0; i < 40; i++) {
            double theta = this.random.nextDouble() * Math.PI * 2.0D;
            double speed = 0.8D + this.random.nextDouble() * 0.6D;
            this.particle(ParticleTypes.FLAME, core,
                Math.cos(theta) * speed,
                (this.random.nextDouble() - 0.4D) * 0.3D,
                Math.sin(theta) * speed);
        }
    }

    @Override
    public boolean invulnerable() {
        return true;
    }

    @Override
    public void onDamaged(DamageSource source, ShieldHit hit) {
    }

    @Override
    public @Nullable Vec3 targetLocation() {
        // There is no target point. Movement comes only from this phase's own steering.
        return null;
    }
}
