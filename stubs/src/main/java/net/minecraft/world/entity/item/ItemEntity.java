// Stand-in for Minecraft's ItemEntity (not served here): a dropped stack with pickup delay, owner, a 5-minute life
// (unless unlimited) and 5 health. A player touching it (no pickup delay) takes what fits into the inventory.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import java.util.UUID;

/**
 * Its tick adds no gravity, friction or move of its own and never merges with nearby stacks,
 * unlike Minecraft's item entity. On the server it ages and despawns like the real one, and each
 * tick without a pickup delay it offers itself to every living non-spectator player whose box,
 * grown by 1, 0.5 and 1, meets its own.
 */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = Short.MAX_VALUE;
    private static final int INFINITE_LIFETIME = Short.MIN_VALUE;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;
    private UUID thrower;
    private Entity cachedThrower;
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    public int getAge() { return age; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    public void setNoPickUpDelay() { this.pickupDelay = 0; }

    public void setNeverPickUp() { this.pickupDelay = INFINITE_PICKUP_DELAY; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public void setUnlimitedLifetime() { this.age = INFINITE_LIFETIME; }

    public void setThrower(Entity entity) {
        this.thrower = entity == null ? null : entity.getUUID();
        this.cachedThrower = entity;
    }

    public void setTarget(UUID target) { this.target = target; }

    /** Who threw the item (still in this level), or null. */
    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved()) return cachedThrower;
        if (thrower == null) return null;
        cachedThrower = level().getEntity(thrower);
        return cachedThrower;
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        if (!level().isClientSide() && age >= LIFETIME) {
            discard();
            return;
        }
        if (!level().isClientSide() && pickupDelay == 0) {
            for (Player player : level().players()) {
                if (!player.isSpectator() && player.isAlive()
                        && player.getBoundingBox().inflate(1.0, 0.5, 1.0).intersects(getBoundingBox())) {
                    playerTouch(player);
                    if (isRemoved()) return;
                }
            }
        }
    }

    /** The player takes as much of the stack as fits; the item is gone once all of it is taken. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay != 0 || target != null && !target.equals(player.getUUID())) return;
        // Awards no pickup statistic and plays no take animation, both of which Minecraft's
        // playerTouch does when a player collects the stack.
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableToBase(source)) return false;
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putShort("Health", (short) health);
        output.putShort("Age", (short) age);
        output.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) output.putString("Thrower", thrower.toString());
        if (target != null) output.putString("Owner", target.toString());
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getShortOr("Health", (short) 5);
        age = input.getShortOr("Age", (short) 0);
        pickupDelay = input.getShortOr("PickupDelay", (short) 0);
        thrower = input.getString("Thrower").map(UUID::fromString).orElse(null);
        target = input.getString("Owner").map(UUID::fromString).orElse(null);
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        if (item.isEmpty()) discard();
    }
}
