// Stand-in for Minecraft's AbstractArrow (not served here): only what Draconic Next calls. Each tick the arrow
// travels its velocity (with a little drag and gravity), hitting the first entity or block on the way; stuck in a
// block it counts its time in ground and disappears after a minute.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    protected int inGroundTime;
    private boolean inGround;
    private boolean critArrow;
    private double baseDamage = 2.0;
    private int life;
    private ItemStack pickupItemStack = ItemStack.EMPTY;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickupItem.copy();
        this.firedFromWeapon = weapon == null ? null : weapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItem, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItem, weapon);
        // The owner is set, but pickup stays DISALLOWED for every owner in this stub, unlike
        // Minecraft, where an arrow shot by a player may be picked up (only in creative for a
        // player with infinite materials).
        setOwner(owner);
    }

    protected abstract ItemStack getDefaultPickupItem();

    /**
     * No synched data is registered, so the crit flag lives only in a plain field in this stub,
     * unlike Minecraft, which syncs it to clients through entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public boolean isInGround() { return inGround; }

    public void setCritArrow(boolean crit) { this.critArrow = crit; }

    public boolean isCritArrow() { return critArrow; }

    public void setBaseDamage(double damage) { this.baseDamage = damage; }

    public double getBaseDamage() { return baseDamage; }

    @Override
    public void tick() {
        super.tick();
        if (shakeTime > 0) shakeTime--;
        // Once in ground, the arrow stays stuck even if its block is later removed, unlike
        // Minecraft, where the arrow starts falling again when the block it sits in is gone.
        if (inGround) {
            inGroundTime++;
            if (!level().isClientSide() && ++life >= 1200) discard();
            return;
        }
        inGroundTime = 0;
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult blockHit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.getType() != HitResult.Type.MISS) to = blockHit.getLocation();
        for (EntityHitResult entityHit : findHitEntities(from, to)) {
            onHit(entityHit);
            if (isRemoved() || getDeltaMovement() != motion) return;
        }
        if (blockHit.getType() != HitResult.Type.MISS) {
            onHit(blockHit);
            return;
        }
        setPos(to);
        // Drag is 0.99 every tick, also in water, unlike Minecraft, which slows arrows far more in
        // water.
        setDeltaMovement(motion.scale(0.99).add(0.0, isNoGravity() ? 0.0 : -0.05, 0.0));
        double horizontal = motion.horizontalDistance();
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, horizontal)));
    }

    /** The entities the arrow passes through on its way from `from` to `to` (nearest first). */
    protected Collection<EntityHitResult> findHitEntities(Vec3 from, Vec3 to) {
        List<EntityHitResult> hits = new ArrayList<>();
        AABB sweep = getBoundingBox().expandTowards(to.subtract(from)).inflate(1.0);
        for (Entity entity : level().getEntities(this, sweep, this::canHitEntity)) {
            Optional<Vec3> at = entity.getBoundingBox().inflate(0.3).clip(from, to);
            at.ifPresent(pos -> hits.add(new EntityHitResult(entity, pos)));
        }
        hits.sort(Comparator.comparingDouble(hit -> hit.getLocation().distanceToSqr(from)));
        return hits.isEmpty() ? hits : List.of(hits.get(0));
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target) && (target != getOwner() || tickCount >= 5);
    }

    /** Damages the entity by speed times base damage; the arrow is used up on a hit, or bounces back otherwise. */
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        if (!(level() instanceof ServerLevel level)) return;
        Entity owner = getOwner();
        float damage = (float) Mth.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE);
        damage = Mth.ceil(damage) + (critArrow ? random.nextInt(Mth.ceil(damage) / 2 + 2) : 0);
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (target.hurtServer(level, source, damage)) {
            if (target instanceof LivingEntity living) living.setArrowCount(living.getArrowCount() + 1);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        // No hit sound is played in this stub, unlike Minecraft, which plays the arrow's
        // ground-hit sound here.
        setPos(hit.getLocation().subtract(getDeltaMovement().normalize().scale(0.05)));
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
        critArrow = false;
    }

    /** Arrows are not hurt by damage (they are not attackable). */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putShort("life", (short) life);
        output.putBoolean("inGround", inGround);
        output.putByte("pickup", (byte) pickup.ordinal());
        output.putDouble("damage", baseDamage);
        output.putBoolean("crit", critArrow);
        if (!pickupItemStack.isEmpty()) output.store("item", ItemStack.CODEC, pickupItemStack);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        life = input.getShortOr("life", (short) 0);
        inGround = input.getBooleanOr("inGround", false);
        pickup = Pickup.byOrdinal(input.getByteOr("pickup", (byte) 0));
        baseDamage = input.getDoubleOr("damage", 2.0);
        critArrow = input.getBooleanOr("crit", false);
        pickupItemStack = input.read("item", ItemStack.CODEC).orElseGet(this::getDefaultPickupItem);
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }
}
