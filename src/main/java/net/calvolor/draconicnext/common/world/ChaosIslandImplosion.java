/*
 * Runs a chaos island's collapse as a per-tick task that `start` registers with WorldTasks, unless
 * the config disables it. A Collapse counts its own ticks. Through tick 699 it plays a quickening
 * heartbeat and, on tick 2, plans the island shape and implosion schedule. On tick 700 it fires
 * the blast. From then on each tick erases one budgeted slice of the schedule's columns and pulls
 * or shears entities against the current front, with an occasional rumble. Once the cursor passes
 * the last column it crushes the heart once and its tick returns true.
 */
package net.calvolor.draconicnext.common.world;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.world.WorldgenRules;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Collapse of a chaos island after its crystal is destroyed: a quickening
 * heartbeat, one massive blast, then the island's columns erased a batch per
 * tick while the collapsing rim pulls and shears nearby entities, and finally
 * a crushing blow at the island's heart.
 *
 * <p>The shape and order of the collapse come from {@link
 * net.calvolor.draconicnext.api.world.WorldgenRules#planImplosion}.
 */
public final class ChaosIslandImplosion {
    /** Ticks of heartbeat before the blast. */
    private static final int WIND_UP = 700;
    /**
     * Passed to the schedule's advance call to bound how many columns one tick erases.
     */
    private static final int BLOCK_BUDGET = 32_768;
    /**
     * Cap on falling-block entities spawned per erase call; every other removed block is set
     * straight to air.
     */
    private static final int FALLING_BLOCKS_PER_TICK = 4;

    /**
     * Dealt only on ticks where age is a multiple of 5, to entities in the shear band just outside
     * the front.
     */
    private static final float SHEAR_DAMAGE = 20.0F;
    private static final float CRUSH_DAMAGE = 200.0F;
    /**
     * Width of the shear band beyond the front. It also widens the entity search so the band is
     * covered.
     */
    private static final double SHEAR_WIDTH = 6.0;

    /** Loud enough to be heard far across the End. */
    public static final float FAR_VOLUME = 93.75F;

    /**
     * Damage is BLAST_PEAK times closeness to the power 1.5, plus BLAST_EDGE. The edge value is
     * the minimum damage for anything within reach.
     */
    private static final float BLAST_PEAK = 900.0F;
    private static final float BLAST_EDGE = 30.0F;
    /**
     * Added to the island radius to get the blast's reach.
     */
    private static final double BLAST_MARGIN = 48.0;
    private static final double BLAST_SHOVE = 2.4;

    /**
     * A rumble plays on collapse ticks whose age is a multiple of this.
     */
    private static final int RUMBLE_INTERVAL = 15;

    private ChaosIslandImplosion() {
    }

    /**
     * Starts the collapse for a crystal that was just destroyed above the
     * island at {@code crystalPos}, unless disabled in the config. Returns
     * immediately; the destruction unfolds over subsequent ticks.
     */
    public static boolean start(ServerLevel level, BlockPos crystalPos) {
        // When disabled, nothing is queued and the caller sees false.
        if (DraconicNext.config().world().disableChaosIslandExplosion()) {
            return false;
        }
        // The position is made immutable because the task keeps it for its whole lifetime.
        WorldTasks.add(level, new Collapse(crystalPos.immutable()));
        return true;
    }

    private static void spawnEffect(ServerLevel level, double x, double y, double z) {
        // Resolved by id at runtime. If the type isn't registered, or `create` returns null, no
        // effect is spawned and the collapse still proceeds.
        BuiltInRegistries.ENTITY_TYPE.getOptional(DraconicNext.id("chaos_implosion")).ifPresent(type -> {
            Entity effect = type.create(level, EntitySpawnReason.EVENT);
            if (effect == null) {
                return;
            }
            effect.snapTo(x, y, z);
            level.addFreshEntity(effect);
        });
    }

    /**
     * Per-island collapse state. `island` and `schedule` stay null until planned, and blast,
     * affectEntities and crush all read them. `cursor` is the index of the next schedule column to
     * erase, and `finished` makes crush run at most once.
     */
    private static final class Collapse implements WorldTasks.Task {
        private final BlockPos center;
        private int age;
        private WorldgenRules.IslandShape island;
        private WorldgenRules.ImplosionSchedule schedule;
        private int cursor;
        private boolean finished;

        Collapse(BlockPos center) {
            this.center = center;
        }

        @Override
        public boolean tick(ServerLevel level) {
            // Age is 1 on the first tick, so the effect entity spawns on that tick and the blast
            // lands exactly when age reaches WIND_UP.
            age++;
            double x = center.getX() + 0.5;
            double y = center.getY() + 0.5;
            double z = center.getZ() + 0.5;

            if (age == 1) {
                spawnEffect(level, x, y, z);
            }

            if (age < WIND_UP) {
                // A heartbeat that steadily quickens during the wind-up.
                int interval = Math.max(6, 40 - age * 34 / WIND_UP);
                if (age % interval == 0) {
                    level.playSound(null, x, y, z, SoundEvents.WARDEN_HEARTBEAT,
                            SoundSource.HOSTILE, FAR_VOLUME, 0.6F);
                }
                if (age == 2) {
                    // Planned on the second tick rather than at start, so the shape is computed
                    // from the level seed on the server thread.
                    island = ChaosIslandFeature.shape(level.getSeed(), center.getX(), center.getZ());
                    schedule = DraconicNext.core().worldgenRules().planImplosion(island);
                }
                return false;
            }

            // Every later step dereferences schedule and island, so they must exist before the
            // blast.
            if (schedule == null) {
                // Fallback in case the schedule was never planned during the wind-up.
                island = ChaosIslandFeature.shape(level.getSeed(), center.getX(), center.getZ());
                schedule = DraconicNext.core().worldgenRules().planImplosion(island);
            }

            if (age == WIND_UP) {
                level.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE, SoundSource.HOSTILE,
                        FAR_VOLUME, 0.5F);
                blast(level);
            }

            // Erases the half-open column range from cursor up to the end index that advance
            // returns. The front is read at the old cursor, before that slice goes.
            if (cursor < schedule.columns()) {
                double front = schedule.front(cursor);
                int end = schedule.advance(cursor, BLOCK_BUDGET);
                erase(level, cursor, end);
                cursor = end;
                affectEntities(level, front);
                if (age % RUMBLE_INTERVAL == 0) {
                    rumble(level, front);
                }
                return false;
            }

            // Reached on the first tick after the last column. The flag guards crush against
            // running again if tick is called once more.
            if (!finished) {
                finished = true;
                crush(level);
            }
            return true;
        }

        private void erase(ServerLevel level, int from, int to) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            BlockState air = Blocks.AIR.defaultBlockState();
            int minY = level.getMinY();
            int maxY = level.getMaxY();
            int falling = 0;
            for (int i = from; i < to; i++) {
                int low = schedule.low(i);
                int high = schedule.high(i);
                // Columns with an empty height span are skipped.
                if (low > high) {
                    continue;
                }
                int bx = center.getX() + schedule.dx(i);
                int bz = center.getZ() + schedule.dz(i);
                // Shifting by 4 gives chunk coordinates. Columns in unloaded chunks are skipped
                // and never revisited, because the cursor moves past them regardless.
                if (!level.hasChunk(bx >> 4, bz >> 4)) {
                    continue;
                }
                // Heights are offsets from the crystal's Y, clamped to the level's build limits.
                for (int by = Math.max(minY, center.getY() + low); by <= Math.min(maxY, center.getY() + high); by++) {
                    pos.set(bx, by, bz);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    // A block becomes a falling entity only while under the per-call cap, if it
                    // holds no fluid and no block entity, and if its position passes the hash
                    // test. The test depends only on the position, so the same blocks are chosen
                    // every time.
                    if (falling < FALLING_BLOCKS_PER_TICK && state.getFluidState().isEmpty()
                            && level.getBlockEntity(pos) == null
                            // ~1 in 256 crumbles dramatically instead of vanishing.
                            && (pos.asLong() * 0x9E3779B97F4A7C15L >>> 56) == 0L) {
                        FallingBlockEntity.fall(level, pos.immutable(), state);
                        falling++;
                    } else {
                        // Set with only the client-update flag, so neighbours don't receive block
                        // updates as the island vanishes.
                        level.setBlock(pos, air, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }

        private static boolean exempt(Entity entity) {
            // Creative and spectator players are excluded from the blast, pull, shear and crush.
            return entity instanceof Player player && (player.isCreative() || player.isSpectator());
        }

        private DamageSource damage(ServerLevel level) {
            return new DamageSource(level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(WorldContent.ISLAND_IMPLOSION));
        }

        /** Pulls in everything inside the collapsing rim and shears what stands at it. */
        private void affectEntities(ServerLevel level, double front) {
            // Minimum reach of 8 keeps a small search area even when the front has shrunk to near
            // zero.
            double reach = Math.max(front + SHEAR_WIDTH + 2.0, 8.0);
            double cx = center.getX() + 0.5;
            double cz = center.getZ() + 0.5;
            AABB box = new AABB(cx - reach, center.getY() + island.minDy() - 8, cz - reach,
                    cx + reach, center.getY() + island.maxDy() + 64, cz + reach);
            List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, box,
                    entity -> entity.isAlive() && !exempt(entity));
            if (entities.isEmpty()) {
                return;
            }
            // The pull strengthens as the rim closes in.
            double strength = 0.02 + 0.06 * (1.0 - Math.min(1.0, front / Math.max(1.0, schedule.front(0))));
            // Built only every fifth tick. A null source disables shearing on the other ticks.
            DamageSource source = age % 5 == 0 ? damage(level) : null;
            for (LivingEntity entity : entities) {
                double dx = cx - entity.getX();
                double dz = cz - entity.getZ();
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance < front) {
                    // Within 1 block of the centre axis there is no pull, which avoids unstable
                    // direction vectors near zero distance.
                    if (distance > 1.0) {
                        entity.addDeltaMovement(new Vec3(dx / distance * strength, 0.0, dz / distance * strength));
                        // Marks the entity so its changed velocity is sent to clients.
                        entity.hurtMarked = true;
                    }
                } else if (distance <= front + SHEAR_WIDTH && source != null) {
                    entity.hurtServer(level, source, SHEAR_DAMAGE);
                }
            }
        }

        /** The blast that ends the wind-up: hurts everything around and hurls it outward. */
        private void blast(ServerLevel level) {
            double cx = center.getX() + 0.5;
            double cz = center.getZ() + 0.5;
            double reach = island.radius() + BLAST_MARGIN;
            AABB box = new AABB(cx - reach, center.getY() + island.minDy() - 32, cz - reach,
                    cx + reach, center.getY() + island.maxDy() + 128, cz + reach);
            DamageSource source = damage(level);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box,
                    entity -> entity.isAlive() && !exempt(entity))) {
                double dx = entity.getX() - cx;
                double dy = entity.getY() - center.getY();
                double dz = entity.getZ() - cz;
                // Vertical offset is weighted by 0.25 before the root, so height counts half as
                // much as horizontal distance.
                double distance = Math.sqrt(dx * dx + dy * dy * 0.25 + dz * dz);
                if (distance > reach) {
                    continue;
                }
                // For example, with radius 40, reach is 88. An entity 44 blocks out has closeness
                // 0.5, so it takes about 900 × 0.354 + 30 ≈ 348 damage and gets an outward shove
                // of 1.2 and an upward push of 0.7.
                double closeness = 1.0 - distance / reach;
                entity.hurtServer(level, source, (float) (BLAST_PEAK * Math.pow(closeness, 1.5) + BLAST_EDGE));
                // The horizontal distance is floored at 1, so an entity straight above the centre
                // gets a small outward push instead of a division by zero.
                double horizontal = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
                double shove = BLAST_SHOVE * closeness;
                entity.addDeltaMovement(new Vec3(dx / horizontal * shove, 0.4 + 0.6 * closeness, dz / horizontal * shove));
                entity.hurtMarked = true;
            }
        }

        /** Distant booms out at the collapsing rim. */
        private void rumble(ServerLevel level, double front) {
            // A random point on the ring at the current front radius, at the crystal's Y. Pitch
            // varies between 0.4 and 0.7.
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            double rx = center.getX() + 0.5 + Math.cos(angle) * front;
            double rz = center.getZ() + 0.5 + Math.sin(angle) * front;
            level.playSound(null, rx, center.getY(), rz, SoundEvents.GENERIC_EXPLODE,
                    SoundSource.HOSTILE, FAR_VOLUME, 0.4F + level.getRandom().nextFloat() * 0.3F);
        }

        /** Final blow to anything left around the island's heart. */
        private void crush(ServerLevel level) {
            double x = center.getX() + 0.5;
            double y = center.getY() + island.heartDy();
            double z = center.getZ() + 0.5;
            level.playSound(null, x, center.getY(), z, SoundEvents.GENERIC_EXPLODE,
                    SoundSource.HOSTILE, FAR_VOLUME, 0.3F);
            double radius = island.heartRadius() + 8;
            // The box is centred on the heart horizontally, but its top is anchored to the
            // crystal's Y rather than the heart's.
            AABB box = new AABB(x - radius, y - radius, z - radius, x + radius, center.getY() + radius, z + radius);
            DamageSource source = damage(level);
            for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, box,
                    entity -> entity.isAlive() && !exempt(entity))) {
                entity.hurtServer(level, source, CRUSH_DAMAGE);
            }
        }
    }
}
