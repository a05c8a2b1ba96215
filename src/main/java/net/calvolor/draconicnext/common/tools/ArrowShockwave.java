/*
 * A short-lived marker entity that shows a shockwave where a blast lands. The server-side spawn
 * places it, stores a maximum size derived from the blast's horizontal reach in synched entity
 * data, adds it to the level and plays an explosion sound that grows louder with reach. Each
 * client tick grows a local ring radius and emits one particle burst on the first tick, while the
 * server discards the entity after 12 ticks. It cannot be hurt or picked, is never saved, and
 * renders at any distance.
 */
package net.calvolor.draconicnext.common.tools;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

public final class ArrowShockwave extends Entity {
    /**
     * Synched so that clients, which do all the growing and particle work, learn the size chosen
     * on the server.
     */
    private static final EntityDataAccessor<Float> MAX_SIZE =
            SynchedEntityData.defineId(ArrowShockwave.class, EntityDataSerializers.FLOAT);

    private float size;

    public ArrowShockwave(EntityType<? extends ArrowShockwave> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    public static void spawn(ServerLevel level, Vec3 at, double horizontalReach) {
        ArrowShockwave wave = new ArrowShockwave(ToolsContent.get().arrowShockwave.get(), level);
        wave.setPos(at.x, at.y, at.z);
        // starts as a thin flash and blooms outward to the blast's horizontal reach
        wave.entityData.set(MAX_SIZE, (float) Math.max(0.5, horizontalReach / 2.0));
        level.addFreshEntity(wave);
        // the impact's thunderous report
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 4.0F + (float) horizontalReach / 3.0F,
                1.2F - level.getRandom().nextFloat() * 0.3F);
    }

    public float maxSize() {
        return entityData.get(MAX_SIZE);
    }

    // current ring radius
    public float size() {
        return size;
    }

    public boolean expired() {
        // With a max size of 3, the ring counts as expired once its radius passes 3.45.
        return size > maxSize() * 1.15F;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The value stays 0 until spawn sets it.
        builder.define(MAX_SIZE, 0F);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // Each growth step adds at least 0.2, so size is 0 only on the first client tick and
            // the burst fires once.
            if (size == 0F) {
                sparks();
            }
            // The step is a sixth of max size, with a floor of 0.2: max 3 grows 0.5 per tick, and
            // max 0.5 grows 0.2.
            size += Math.max(0.2F, maxSize() / 6F);
        } else if (tickCount > 12) {
            discard();
        }
    }

    private void sparks() {
        float radius = maxSize() * 2F;
        // The count is 16 plus four per block of radius, capped at 64: max size 3 gives radius 6
        // and 40 particles.
        int count = Math.min(64, 16 + (int) (radius * 4F));
        for (int i = 0; i < count; i++) {
            double angle = random.nextFloat() * Math.PI * 2;
            // The square root of a uniform value spreads points evenly over the disc's area
            // instead of bunching them at the centre.
            double dist = Math.sqrt(random.nextFloat()) * radius;
            double dx = Math.cos(angle) * dist;
            double dz = Math.sin(angle) * dist;
            double dy = random.nextGaussian() * 0.6;
            // Every fourth particle is an ember and the rest are sparks; embers move outward more
            // slowly.
            boolean ember = i % 4 == 0;
            double v = ember ? 0.05 : 0.09;
            level().addParticle(
                    ember ? (i % 8 == 0 ? CRIMSON_EMBER : VIOLET_EMBER) : SPARK,
                    getX() + dx * 0.5, getY() + dy, getZ() + dz * 0.5,
                    dx * v, 0.06 + dy * 0.04, dz * v);
        }
    }

    private static final CustomParticleOptions SPARK = CustomParticleOptions.plasma(1, 0.6F, 0, 1.4F, -22800);
    private static final CustomParticleOptions VIOLET_EMBER = CustomParticleOptions.plasma(0, 0.5F, 0, 1.6F, -4031489);
    private static final CustomParticleOptions CRIMSON_EMBER = CustomParticleOptions.plasma(0, 0.85F, 0, 1.4F, -41334);

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // the burst is far larger than the entity's own bounds
        return true;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
