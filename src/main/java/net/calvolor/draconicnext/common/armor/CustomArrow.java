/*
 * An arrow entity that carries its own base damage, explosion power and shock power, copied from a
 * BowShot, plus an energy flag that is synced to clients. On the server, onHit first runs an
 * explosion and then a shockwave, and discards the arrow for each power that is above zero.
 * Vanilla hit handling runs only if the arrow is still alive after that. Entity hits take their
 * damage from the armor rules, using the arrow's current speed. findHitEntities adds a fallback
 * for entities that already overlap the arrow's start point. All four values survive save and
 * load, and an energy arrow stuck in the ground disappears after FIZZLE_TICKS.
 */
package net.calvolor.draconicnext.common.armor;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.armor.ArmorRules;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.particle.CustomParticleOptions;
import net.calvolor.draconicnext.common.tools.ArrowShockwave;

public class CustomArrow extends AbstractArrow {
    public static final ResourceKey<DamageType> ENERGY_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, DraconicNext.id("custom_arrow_energy"));
    public static final ResourceKey<DamageType> SHOCK_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, DraconicNext.id("custom_arrow_shock"));
    /**
     * Synced so that energyBolt gives the same answer on clients. It defaults to false in
     * defineSynchedData and is set from the shot or from save data.
     */
    private static final EntityDataAccessor<Boolean> ENERGY = SynchedEntityData.defineId(CustomArrow.class, EntityDataSerializers.BOOLEAN);

    /**
     * These three values are server-only and not synced. They stay 0 until the shot constructor or
     * readAdditionalSaveData sets them.
     */
    private float arrowDamage;
    private float explosionPower;
    private float shockPower;

    public CustomArrow(EntityType<? extends CustomArrow> type, Level level) {
        super(type, level);
    }

    public CustomArrow(ServerLevel level, LivingEntity owner, ItemStack bow, BowShot shot) {
        // The arrow always uses a plain arrow as its item, whatever the bow.
        super(ArmorContent.get().arrow.get(), owner, level, new ItemStack(Items.ARROW), bow);
        arrowDamage = shot.damage();
        explosionPower = shot.explosion();
        shockPower = shot.shock();
        entityData.set(ENERGY, shot.energyArrow());
    }

    public boolean energyBolt() {
        return entityData.get(ENERGY);
    }

    public int groundTicks() {
        // Returns 0 while the arrow is in flight, so callers never see a stale inGroundTime.
        return isInGround() ? inGroundTime : 0;
    }

    @Override
    public void tick() {
        super.tick();
        // This runs after super.tick so the in-ground state is current. For example, an energy
        // arrow stuck for 30 ticks emits 5 plasma particles and is removed, while a normal arrow
        // stays where it is.
        if (!isRemoved() && energyBolt() && isInGround() && inGroundTime >= FIZZLE_TICKS
                && level() instanceof ServerLevel level) {
            level.sendParticles(CustomParticleOptions.plasma(0, 0.9F, 0.3F, 0.6F),
                    true, false, getX(), getY(), getZ(), 5, 0.08, 0.08, 0.08, 0.03);
            discard();
        }
    }

    private static ArmorRules rules() {
        return DraconicNext.core().armorRules();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ENERGY, false);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    @Override
    protected void onHit(HitResult hit) {
        if (level() instanceof ServerLevel level) {
            if (explosionPower > 0) {
                // The blast is centred on the previous-tick position (xo, yo, zo), not the hit
                // point. A setting decides whether it breaks blocks.
                level.explode(this, null, null, xo, yo, zo, explosionPower, false, ArmorSettings.get().bowBlockDamage()
                        ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
                // The shock check below tests shockPower rather than isRemoved, so an arrow with
                // both powers both explodes and shocks.
                discard();
            }

            if (shockPower > 0) {
                // The wave centres on the entity's position, else the centre of the hit block,
                // else the raw hit location.
                Vec3 at = hit instanceof EntityHitResult entityHit ? entityHit.getEntity().position()
                        : hit instanceof BlockHitResult blockHit ? Vec3.atCenterOf(blockHit.getBlockPos()) : hit.getLocation();
                shockWave(level, at);
                discard();
            }
        }

        // If either power fired, the arrow is already removed, so vanilla sticking and damage are
        // skipped. On clients, level is not a ServerLevel, so super.onHit always runs there.
        if (!isRemoved()) {
            super.onHit(hit);
        }
    }

    private void shockWave(ServerLevel level, Vec3 center) {
        double radius = rules().shockRadius(shockPower);
        ArrowShockwave.spawn(level, center, radius);

        DamageSource source = damage(level, SHOCK_DAMAGE);
        // The search box reaches radius + 4 in every direction. shockDamage, based on distance,
        // decides who is actually hurt, and any result of 0 or less is skipped.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(radius + 4D))) {
            double distance = shockDistance(target, center);
            float damage = rules().shockDamage(shockPower, distance);
            if (damage <= 0) continue;
            target.hurtServer(level, source, damage);
        }
    }

    private static double shockDistance(Entity target, Vec3 origin) {
        // This is the distance to the nearest point of the box, which is 0 when the origin is
        // inside it.
        double best = Math.sqrt(target.getBoundingBox().distanceToSqr(origin));
        // The dragon's parts are separate boxes. Taking the closest part means a blast near the
        // head counts even when the main box is farther away.
        if (target instanceof EnderDragon dragon) {
            for (var part : dragon.getSubEntities()) {
                best = Math.min(best, Math.sqrt(part.getBoundingBox().distanceToSqr(origin)));
            }
        }
        return best;
    }

    private DamageSource damage(ServerLevel level, ResourceKey<DamageType> type) {
        Entity owner = getOwner();
        // When there is no owner, the arrow itself is recorded as the causing entity.
        return new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type), this, owner != null ? owner : this);
    }

    @Override
    protected Collection<EntityHitResult> findHitEntities(Vec3 from, Vec3 to) {
        Collection<EntityHitResult> swept = super.findHitEntities(from, to);
        // Normal swept results always take priority, and the fallback runs only when they find
        // nothing.
        if (!swept.isEmpty()) return swept;

        // Fall back to the nearest entity whose slightly enlarged box already contains the start point
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        // Candidates come from the arrow's box stretched along its motion and inflated by 1. The
        // usual canHitEntity filter still applies.
        for (Entity entity : level().getEntities(this, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1D), this::canHitEntity)) {
            AABB box = entity.getBoundingBox().inflate(0.3D);
            // The entity must already contain the start point in its box enlarged by 0.3, for
            // example an arrow fired from inside a mob.
            if (!box.contains(from)) continue;

            double distance = entity.distanceToSqr(from);
            if (distance < best) {
                best = distance;
                nearest = entity;
            }
        }

        // The hit location is reported as the start point itself.
        return nearest == null ? swept : List.of(new EntityHitResult(nearest, from));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        if (!(level() instanceof ServerLevel level)) return;

        Entity target = hit.getEntity();
        boolean energy = energyBolt();
        // Damage is computed from speed (the length of the motion vector), the stored base damage
        // and the energy flag.
        float damage = rules().arrowDamage(getDeltaMovement().length(), arrowDamage, energy);
        Entity owner = getOwner();

        DamageSource source = energy
                ? damage(level, ENERGY_DAMAGE)
                : damageSources().arrow(this, owner != null ? owner : this);

        if (owner instanceof LivingEntity ownerLiving) {
            ownerLiving.setLastHurtMob(target);
        }

        if (energy) {
            // Clearing invulnerability frames lets rapid energy shots all land. Dragon parts pass
            // damage on to the parent, so the parent's timer is cleared too.
            target.invulnerableTime = 0;
            if (target instanceof EnderDragonPart part) {
                part.parentMob.invulnerableTime = 0;
            }
        }

        if (target.hurtServer(level, source, damage)) {
            if (!energy && target instanceof LivingEntity targetLiving) {
                targetLiving.setArrowCount(targetLiving.getArrowCount() + 1);
            }

            // The pitch is 1.2 divided by a value between 0.9 and 1.1, which gives roughly 1.09 to
            // 1.33.
            playSound(SoundEvents.ARROW_HIT, 1F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
            discard();
        } else if (energy) {
            // An energy arrow is removed even when the hit is refused, so it never bounces.
            discard();
        } else {
            // A refused normal arrow bounces back at 10% of its speed, turned 180°. yRotO is
            // turned as well so the interpolation does not spin it.
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180F);
            yRotO += 180F;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // These keys must match the ones read in readAdditionalSaveData.
        output.putFloat("de_damage", arrowDamage);
        output.putFloat("de_explosion", explosionPower);
        output.putFloat("de_shock", shockPower);
        output.putBoolean("de_energy", energyBolt());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys give 0, and sane turns NaN, infinite or negative values into 0, so bad save
        // data cannot yield negative or non-finite powers.
        arrowDamage = sane(input.getFloatOr("de_damage", 0F));
        explosionPower = sane(input.getFloatOr("de_explosion", 0F));
        shockPower = sane(input.getFloatOr("de_shock", 0F));
        entityData.set(ENERGY, input.getBooleanOr("de_energy", false));
    }

    private static float sane(float value) {
        return Float.isFinite(value) ? Math.max(0F, value) : 0F;
    }

    /**
     * This is the number of in-ground ticks before tick removes an energy arrow.
     */
    public static final int FIZZLE_TICKS = 30;
    public static final int FIZZLE_SHRINK = 12;
}
