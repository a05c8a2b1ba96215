/*
 * Runs a reactor detonation in time-sliced steps over many server ticks. The static helpers serve
 * the fuse phase: prepare builds an ExplosionPlan from the origin, the radius and a seed mixed
 * from the world seed and position; fuseTicks picks the countdown; plan advances planning within a
 * per-tick budget; and buildUp plays the heartbeat. On detonation, the constructor gathers the
 * entities inside the radius, nearest first, and plays the blast sound. Each tick call then widens
 * a shock front, strikes the entities it has reached and applies plan block effects within a time
 * budget until both are done. WorldProbe gives the plan block kinds and resistances read only from
 * loaded chunks.
 */
package net.calvolor.draconicnext.common.reactor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.reactor.ExplosionPlan;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.world.scar.BlastScars;

final class ReactorBlast {

    // Per-tick time budgets, in nanoseconds, and the work slice size.
    private static final long PLAN_NANOS = 4_000_000L;
    private static final long APPLY_NANOS = 15_000_000L;
    /**
     * Work units handed to plan or apply per call. The deadline is only checked between calls, so
     * one call can run past the budget.
     */
    private static final int SLICE = 4096;

    /**
     * Update flags passed to setBlock, the first for removals and the second for placements.
     */
    private static final int CLEAR_FLAGS = 306;
    private static final int PLACE_FLAGS = 818;

    /** Creates the explosion plan for a blast of the given radius at the origin. */
    static ExplosionPlan prepare(ServerLevel level, BlockPos origin, int radius) {
        // Multiplication binds before XOR, so the seed is worldSeed ^ (packedPos * 31), and the
        // same spot in the same world gets the same plan. A negative radius is raised to 0.
        return DraconicNext.core().planReactorExplosion(new ExplosionPlan.Spec(
                origin.getX(), origin.getY(), origin.getZ(), Math.max(0, radius),
                level.getSeed() ^ origin.asLong() * 31L), new WorldProbe(level));
    }

    /** A random fuse length of 900 to 1500 ticks. */
    static int fuseTicks(RandomSource random) {
        // nextInt(601) yields 0..600, giving 900..1500 ticks, or 45 to 75 seconds at 20 ticks per
        // second.
        return 900 + random.nextInt(601);
    }

    /** Advances planning as far as this tick's time budget allows. */
    static void plan(ExplosionPlan plan) {
        long deadline = System.nanoTime() + PLAN_NANOS;
        // Stops as soon as planned() reports completion, so a finished plan costs nothing on later
        // ticks.
        while (!plan.planned() && System.nanoTime() < deadline) {
            plan.plan(SLICE);
        }
    }

    /** A heartbeat that grows louder and faster as the fuse runs out. */
    static void buildUp(ServerLevel level, BlockPos pos, int ticksLeft) {
        // Nothing plays once the countdown has gone below zero.
        if (ticksLeft < 0) return;
        // Urgency rises from 0 at 1500 or more ticks left to 1 at zero. For example, 750 ticks
        // left gives 0.5, so the volume is 14 and the pitch 0.7.
        float urgency = 1.0f - Math.min(1.0f, ticksLeft / 1500.0f);
        // Integer division, then a clamp to 4..40: 1200 ticks left gives 40, 300 gives 10, and
        // anything under 150 gives 4.
        int interval = Math.clamp(ticksLeft / 30, 4, 40);
        double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
        // A beat plays when ticksLeft is a multiple of the interval, so beats come closer as the
        // interval shrinks, and tick 0 always beats.
        if (ticksLeft % interval == 0) {
            level.playSound(null, x, y, z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.BLOCKS, 4.0f + 20.0f * urgency, 0.5f + 0.4f * urgency);
        }
    }

    private final ServerLevel level;
    private final BlockPos origin;
    private final ExplosionPlan plan;
    private final WorldProbe probe;
    private final DamageSource source;
    /**
     * Blocks the front advances per tick.
     */
    private final double speed;
    /**
     * Entities inside the radius at detonation, sorted by distance; nextTarget indexes the next
     * one to strike.
     */
    private final List<Target> targets = new ArrayList<>();
    /**
     * Shared mutable position for write, scorch and solidCube. solidCube reads it, so it must
     * point at the tested block first.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private int nextTarget;
    /**
     * Ticks since detonation; the front radius is speed * age.
     */
    private int age;

    ReactorBlast(ServerLevel level, BlockPos origin, ExplosionPlan plan) {
        this.level = level;
        this.origin = origin.immutable();
        this.plan = plan;
        probe = new WorldProbe(level);
        // Throws if the reactor_explosion damage type is missing from the registry.
        source = new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, DraconicNext.id("reactor_explosion"))));
        // For large radii the front crosses the field in about two seconds.
        int radius = plan.radius();
        // Speed is radius/40 with a floor of 2.5: radius 200 gives 5 blocks per tick, and radius
        // 60 falls back to 2.5 and takes 24 ticks.
        speed = Math.max(2.5, radius / 40.0);
        Vec3 centre = Vec3.atCenterOf(origin);
        if (radius > 0) {
            // The query box is a cube with half-side radius; the distance check below trims it to
            // a sphere measured to each bounding-box centre. Spectators are excluded.
            for (Entity entity : level.getEntities((Entity) null, new AABB(centre, centre).inflate(radius),
                    candidate -> !candidate.isSpectator())) {
                double distance = entity.getBoundingBox().getCenter().distanceTo(centre);
                if (distance <= radius) {
                    targets.add(new Target(entity, distance));
                }
            }
            // Sorting lets tick strike in one forward pass that stops at the first entity beyond
            // the front.
            targets.sort(Comparator.comparingDouble(Target::distance));
        }
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, Math.max(16.0f, radius / 4.0f), 0.45f);
        BlastScars.blast(level, this.origin, radius);
    }

    /** @return true once all blocks are applied and all entities struck. */
    boolean tick() {
        age++;
        double front = speed * age;
        // Strike the entities the front has reached, nearest first.
        while (nextTarget < targets.size() && targets.get(nextTarget).distance() <= front) {
            strike(targets.get(nextTarget++).entity);
        }
        long deadline = System.nanoTime() + APPLY_NANOS;
        // Another apply happens only while the last one returned at least SLICE. A smaller return
        // ends this tick's work even with time left, and the next tick resumes with a wider front.
        while (!plan.applied() && System.nanoTime() < deadline && plan.apply(front, SLICE, this::write) >= SLICE) {
            // keep going inside the budget
        }
        // Finished only when every block effect is applied and every gathered entity has been
        // passed, including those strike skipped.
        return plan.applied() && nextTarget >= targets.size();
    }

    private void strike(Entity entity) {
        // Entities that died, were removed or changed level since detonation are skipped but still
        // consumed from the list.
        if (!entity.isAlive() || entity.isRemoved() || entity.level() != level) return;
        Vec3 centre = entity.getBoundingBox().getCenter();
        ExplosionPlan.Impact impact = plan.impact(centre.x, centre.y, centre.z);
        // Zero or negative exposure means no damage, fire or push.
        if (impact.exposure() <= 0.0) return;
        // Ticks are converted to seconds, so 60 burn ticks give 3 seconds.
        if (impact.burnTicks() > 0) entity.igniteForSeconds(impact.burnTicks() / 20.0f);
        entity.hurtServer(level, source, impact.damage());
        Vec3 away = centre.subtract(Vec3.atCenterOf(origin));
        // An entity at the exact centre has no direction, so it is pushed straight up instead of
        // normalising a zero vector.
        away = away.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : away.normalize();
        // Push along the outward direction plus a lift of 35% of push; push 2 due east gives (2,
        // 0.7, 0).
        entity.addDeltaMovement(away.scale(impact.push()).add(0.0, impact.push() * 0.35, 0.0));
        // Flags the entity so its new motion is sent to clients.
        entity.hurtMarked = true;
    }

    private void write(int x, int y, int z, ExplosionPlan.Effect effect) {
        // The origin block itself is never changed by the plan.
        if (x == origin.getX() && y == origin.getY() && z == origin.getZ()) return;
        BlockState current = probe.state(x, y, z);
        // Skip positions in unloaded chunks or outside the build height.
        if (current == null) return;
        // Set before any solidCube call, since that reads the collision shape at cursor.
        cursor.set(x, y, z);
        switch (effect) {
            case CLEAR -> {
                if (!current.isAir()) level.setBlock(cursor, Blocks.AIR.defaultBlockState(), CLEAR_FLAGS);
            }
            case MOLTEN -> {
                // MOLTEN, MAGMA and VITRIFY only replace full solid cubes without block entities
                // or fluids.
                if (solidCube(current)) level.setBlock(cursor, Blocks.LAVA.defaultBlockState(), PLACE_FLAGS);
            }
            case MAGMA -> {
                if (solidCube(current)) level.setBlock(cursor, Blocks.MAGMA_BLOCK.defaultBlockState(), PLACE_FLAGS);
            }
            case VITRIFY -> {
                if (solidCube(current)) {
                    // About 12% of vitrified positions become crying obsidian; the roll depends
                    // only on position, so the pattern is repeatable.
                    Block glass = variant(x, y, z) < 0.12 ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN;
                    level.setBlock(cursor, glass.defaultBlockState(), PLACE_FLAGS);
                }
            }
            case SCORCH -> scorch(current, x, y, z);
            case EJECTA -> {
                // Ejecta only fill air and never overwrite existing blocks.
                if (current.isAir()) level.setBlock(cursor, ejecta(x, y, z).defaultBlockState(), PLACE_FLAGS);
            }
            case SETTLE -> {
                // Let fluids flow and falling blocks drop once the wave has passed.
                FluidState fluid = current.getFluidState();
                if (!fluid.isEmpty()) {
                    // Fluids get a tick after their own delay and falling blocks after 2 ticks;
                    // other blocks are left as they are.
                    level.scheduleTick(cursor, fluid.getType(), fluid.getType().getTickDelay(level));
                } else if (current.getBlock() instanceof FallingBlock) {
                    level.scheduleTick(cursor, current.getBlock(), 2);
                }
            }
        }
    }

    private boolean solidCube(BlockState state) {
        // The full-block check uses cursor. Air, block entities and anything holding a fluid,
        // including waterlogged blocks, never qualify.
        return !state.isAir() && !state.hasBlockEntity() && state.getFluidState().isEmpty()
                && state.isCollisionShapeFullBlock(level, cursor);
    }

    /** Burns away flammable blocks, coarsens dirt and chars solid rock. */
    private void scorch(BlockState state, int x, int y, int z) {
        if (state.isAir() || state.hasBlockEntity()) return;
        // The checks run in order: lava-flammable blocks are removed first, then dirt is
        // coarsened, and only the remaining full cubes are charred.
        if (state.ignitedByLava()) {
            level.setBlock(cursor, Blocks.AIR.defaultBlockState(), CLEAR_FLAGS);
        } else if (state.is(BlockTags.DIRT)) {
            level.setBlock(cursor, Blocks.COARSE_DIRT.defaultBlockState(), PLACE_FLAGS);
        } else if (solidCube(state)) {
            double roll = variant(x, y, z);
            // A roll below 0.55 gives blackstone, 0.55 to 0.85 gives basalt, and the rest smooth
            // basalt; a roll of 0.7 gives basalt.
            Block char0 = roll < 0.55 ? Blocks.BLACKSTONE : roll < 0.85 ? Blocks.BASALT : Blocks.SMOOTH_BASALT;
            level.setBlock(cursor, char0.defaultBlockState(), PLACE_FLAGS);
        }
    }

    private static Block ejecta(int x, int y, int z) {
        double roll = variant(x, y, z);
        // Shares are 35% cobbled deepslate, 25% gravel, 20% blackstone and 20% tuff.
        return roll < 0.35 ? Blocks.COBBLED_DEEPSLATE
                : roll < 0.6 ? Blocks.GRAVEL
                : roll < 0.8 ? Blocks.BLACKSTONE
                : Blocks.TUFF;
    }

    private static double variant(int x, int y, int z) {
        // Keeps the top 53 bits of the position hash and scales them by 2^-53, giving a repeatable
        // value in [0, 1) for each block.
        return (Mth.getSeed(x, y, z) >>> 11) * 0x1.0p-53;
    }

    private record Target(Entity entity, double distance) {
    }

    static final class WorldProbe implements ExplosionPlan.BlockProbe {
        private final ServerLevel level;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /**
         * Last chunk looked up, with its key and the game time of the lookup; a different chunk or
         * a later tick forces a new lookup.
         */
        private LevelChunk chunk;
        private long chunkKey = Long.MIN_VALUE;
        private long chunkTime = Long.MIN_VALUE;

        WorldProbe(ServerLevel level) {
            this.level = level;
        }

        /** Reads from the loaded chunk only; null if unloaded or outside the build height. */
        BlockState state(int x, int y, int z) {
            // Heights outside [minY, maxY] return null without touching chunks.
            if (y < level.getMinY() || y > level.getMaxY()) return null;
            // The shifts floor for negative coordinates, so x = -1 maps to chunk -1.
            long key = ChunkPos.pack(x >> 4, z >> 4);
            long time = level.getGameTime();
            // Refreshing on each new game tick stops a chunk unloaded since the last tick from
            // being read through an old reference.
            if (key != chunkKey || time != chunkTime) {
                // getChunkNow returns null for a chunk that is not loaded, without loading it.
                chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
                chunkKey = key;
                chunkTime = time;
            }
            return chunk == null ? null : chunk.getBlockState(pos.set(x, y, z));
        }

        @Override
        public ExplosionPlan.Kind kind(int x, int y, int z) {
            BlockState state = state(x, y, z);
            // Unloaded or out-of-height positions read as AIR.
            if (state == null || state.isAir()) return ExplosionPlan.Kind.AIR;
            // Negative destroy speed, as on unbreakable blocks, or the wither-immune tag makes a
            // block IMMUNE. pos was set by state(), so the query hits the right block.
            if (state.getDestroySpeed(level, pos) < 0.0f || state.is(BlockTags.WITHER_IMMUNE)) {
                return ExplosionPlan.Kind.IMMUNE;
            }
            if (state.getBlock() instanceof LiquidBlock) return ExplosionPlan.Kind.LIQUID;
            // Falling blocks and any block holding a fluid, such as a waterlogged one, count as
            // LOOSE; liquid blocks were already caught above.
            if (state.getBlock() instanceof FallingBlock || !state.getFluidState().isEmpty()) {
                return ExplosionPlan.Kind.LOOSE;
            }
            return ExplosionPlan.Kind.SOLID;
        }

        @Override
        public double resistance(int x, int y, int z) {
            BlockState state = state(x, y, z);
            // Unloaded or out-of-height positions report zero resistance.
            return state == null ? 0.0 : state.getBlock().getExplosionResistance();
        }

        @Override
        public int minY() {
            return level.getMinY();
        }

        @Override
        public int maxY() {
            return level.getMaxY();
        }
    }
}
