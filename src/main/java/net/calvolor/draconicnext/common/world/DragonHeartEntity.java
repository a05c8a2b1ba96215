/*
 * Runs the dragon heart entity. On the server it advances a synced age each tick. For the first
 * 160 ticks it rises along an eased curve from the Y where it first ticked. After that it homes on
 * the nearest player within range, re-picked every 20 ticks or when the target is dead or in
 * another level. With no player, it sinks instead. Catching a player, landing, or reaching MAX_AGE
 * calls deliver, which drops the heart item and discards the entity. Clients read the synced age
 * and seeking flag only to choose particle effects.
 */
package net.calvolor.draconicnext.common.world;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;

import org.jspecify.annotations.Nullable;

/**
 * The heart left behind by the Ender Dragon: it forms and rises where the
 * dragon died, then homes on the nearest player and is delivered as the
 * dragon heart item. With no player in range it sinks until it lands, and it
 * delivers itself once it reaches its maximum age.
 */
public final class DragonHeartEntity extends Entity {
    public static final int FORM_TICKS = 160;
    public static final int MAX_AGE = 1200;
    static final double SEEK_RANGE = 160.0;
    static final double RISE = 1.5;
    static final double CATCH_DISTANCE = 1.4;
    static final double MAX_SPEED = 1.1;
    static final double ACCEL = 0.035;
    static final double SINK_SPEED = 0.06;
    /**
     * Synced so the client can compute formation progress and mote counts. It is also saved to
     * disk under its own key.
     */
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(DragonHeartEntity.class, EntityDataSerializers.INT);
    /**
     * Set each server tick after forming. The client uses it to switch from gathering motes to a
     * trailing stream.
     */
    private static final EntityDataAccessor<Boolean> SEEKING =
            SynchedEntityData.defineId(DragonHeartEntity.class, EntityDataSerializers.BOOLEAN);

    private @Nullable Player target;
    private double speed;
    /**
     * NaN marks the formation base as not yet captured. It isn't saved, so after a reload it is
     * taken from wherever the entity is on its first server tick.
     */
    private double baseY = Double.NaN;

    public DragonHeartEntity(EntityType<? extends DragonHeartEntity> type, Level level) {
        super(type, level);
        // No physics, no gravity and invulnerability mean movement comes only from the positions
        // tick sets. hurtServer refuses damage as well.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /** Spawns the heart at {@code at} (no-op without the heart item). */
    public static void spawn(ServerLevel level, Vec3 at) {
        // Checked up front so a heart is never spawned that could not be delivered as an item.
        if (DraconicNext.content().items.get("dragon_heart") == null) {
            return;
        }
        DragonHeartEntity heart = new DragonHeartEntity(DraconicNext.content().world.heartEntity.get(), level);
        heart.setPos(at.x, at.y, at.z);
        level.addFreshEntity(heart);
    }

    public int age() {
        return this.entityData.get(AGE);
    }

    public boolean seeking() {
        return this.entityData.get(SEEKING);
    }

    /** Formation progress from 0 to 1. */
    public float formed(float partialTicks) {
        // For example, age 80 with partialTicks 0.5 gives 80.5 / 160 ≈ 0.503. The result is
        // clamped to 1 from age 160 on.
        return Math.min(1.0F, (this.age() + partialTicks) / (float) FORM_TICKS);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(AGE, 0);
        builder.define(SEEKING, false);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return true;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        int age = input.getIntOr("heart_age", 0);
        // Saved ages outside 0 to MAX_AGE restart formation at 0 instead of being trusted.
        this.entityData.set(AGE, age >= 0 && age <= MAX_AGE ? age : 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("heart_age", this.age());
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level() instanceof ServerLevel server) {
            int age = this.age() + 1;
            this.entityData.set(AGE, age);
            // Captured after super.tick on the first server tick.
            if (Double.isNaN(this.baseY)) {
                this.baseY = this.getY();
            }

            // Checked before any movement, so an old heart drops in place even while seeking or
            // sinking.
            if (age >= MAX_AGE) {
                deliver(server, this.position());
                return;
            }

            Vec3 motion;
            if (age <= FORM_TICKS) {
                // A gentle eased ascent while the heart forms.
                double t = age / (double) FORM_TICKS;
                // Smoothstep easing. At age 80, t is 0.5 and eased is 0.5, so the target height is
                // baseY + 0.75. The motion is the difference from the current Y, so the heart
                // lands exactly on the curve each tick.
                double eased = t * t * (3.0 - 2.0 * t);
                motion = new Vec3(0.0, this.baseY + RISE * eased - this.getY(), 0.0);
            } else {
                if (this.target == null || !this.target.isAlive()
                        || this.target.level() != server
                        || age % 20 == 0) {
                    this.target = server.getNearestPlayer(this.getX(), this.getY(), this.getZ(), SEEK_RANGE, false);
                }
                this.entityData.set(SEEKING, this.target != null);
                motion = this.target != null ? seek(server, this.target) : settle(server);
                // A null means seek or settle has already delivered and discarded the entity, so
                // it must not be moved.
                if (motion == null) {
                    return;
                }
            }

            this.setDeltaMovement(motion);
            // Position is set directly, because noPhysics means no collision-driven movement
            // applies.
            this.setPos(this.position().add(motion));
        } else {
            clientEffects();
        }
    }

    /** Homes on the player; a null return means it has just been delivered. */
    private @Nullable Vec3 seek(ServerLevel level, Player player) {
        // Aims at the player's mid-height, but delivery drops the item at the player's feet.
        Vec3 aim = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        Vec3 offset = aim.subtract(this.position());
        double distance = offset.length();
        if (distance < CATCH_DISTANCE) {
            deliver(level, player.position());
            return null;
        }
        // Speed grows by 0.035 per tick up to 1.1, reaching the cap after 32 ticks. Stepping by
        // the smaller of speed and distance prevents overshooting the player.
        this.speed = Math.min(MAX_SPEED, this.speed + ACCEL);
        return offset.scale(Math.min(this.speed, distance) / distance);
    }

    /** Sinks slowly; a null return means it has landed and been delivered. */
    private @Nullable Vec3 settle(ServerLevel level) {
        // Resetting speed means any later seek accelerates again from zero.
        this.speed = 0.0;
        Vec3 next = this.position().add(0.0, -SINK_SPEED, 0.0);
        // Stops at the bottom of the world or on the first solid block below.
        BlockPos pos = BlockPos.containing(next);
        // Tests the block at the next position. Delivery happens at the current position, so the
        // item is left just above the surface.
        if (next.y <= level.getMinY() || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            deliver(level, this.position());
            return null;
        }
        return next.subtract(this.position());
    }

    private void deliver(ServerLevel level, Vec3 at) {
        Supplier<Item> heart = DraconicNext.content().items.get("dragon_heart");
        // Without the heart item registered, the entity is only discarded.
        if (heart != null) {
            ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, new ItemStack(heart.get()));
            // Dropped without any initial motion.
            item.setDeltaMovement(Vec3.ZERO);
            // The dropped heart can be picked up immediately.
            item.setNoPickUpDelay();
            level.addFreshEntity(item);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.NEUTRAL, 1.2F, 0.7F);
            level.sendParticles(CustomParticleOptions.effect(5, 0xFFFF3050, 1.0F, at.x, at.y + 0.5, at.z, 0),
                    true, true, at.x, at.y + 0.5, at.z, 24, 1.5, 1.5, 1.5, 0.0);
        }
        this.discard();
    }

    private void clientEffects() {
        RandomSource random = this.level().getRandom();
        double cx = this.getX();
        double cy = this.getY() + 0.55;
        double cz = this.getZ();
        if (!this.seeking()) {
            // While forming: motes gathering toward the heart, more as it grows.
            float formed = this.formed(0.0F);
            if (formed >= 1.0F) {
                return;
            }
            // Between 2 and 8 motes per tick. Gathering stops once formed reaches 1, even if the
            // heart is not yet seeking.
            int motes = 2 + (int) (formed * 7.0F);
            for (int i = 0; i < motes; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double radius = 5.0 + random.nextDouble() * 4.0;
                this.level().addAlwaysVisibleParticle(
                        CustomParticleOptions.effect(5, 0xFFFFFFFF, 1.0F, cx, cy, cz, 0),
                        cx + Math.cos(angle) * radius,
                        cy + (random.nextDouble() - 0.3) * 3.0,
                        cz + Math.sin(angle) * radius,
                        0.0, 0.0, 0.0);
            }
        } else {
            // A wisp stream trailing the homing heart.
            Vec3 back = this.getDeltaMovement().scale(-2.0);
            this.level().addAlwaysVisibleParticle(
                    CustomParticleOptions.effect(5, 0xFFFF4060, 1.0F, cx + back.x, cy + back.y, cz + back.z, 0),
                    cx + (random.nextDouble() - 0.5) * 0.4,
                    cy + (random.nextDouble() - 0.5) * 0.4,
                    cz + (random.nextDouble() - 0.5) * 0.4,
                    0.0, 0.0, 0.0);
        }
    }
}
