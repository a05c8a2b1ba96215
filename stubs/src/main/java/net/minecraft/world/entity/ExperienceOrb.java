// Stand-in for Minecraft's ExperienceOrb (not served here): an orb worth some experience, standing for `count`
// merged orbs, gone after 5 minutes. A player touching it gets its experience.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private static final int LIFETIME = 6000;

    private int age;
    private int health = 5;
    private int count = 1;
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        setYRot(random.nextFloat() * 360.0F);
        setDeltaMovement((random.nextDouble() * 0.2 - 0.1) * 2.0, random.nextDouble() * 0.2 * 2.0, (random.nextDouble() * 0.2 - 0.1) * 2.0);
        this.value = value;
    }

    /** Adds orbs worth the amount in all, split into the usual orb sizes. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        // This stub always adds new orbs, whereas the real award first tries to merge each value
        // into an existing nearby orb.
        while (amount > 0) {
            int value = getExperienceValue(amount);
            amount -= value;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, value));
        }
    }

    public static int getExperienceValue(int amount) {
        for (int size : new int[] {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3}) {
            if (amount >= size) return size;
        }
        return 1;
    }

    public int getValue() { return value; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public void tick() {
        super.tick();
        age++;
        if (age >= LIFETIME) {
            discard();
            return;
        }
        if (!level().isClientSide()) {
            for (Player player : level().players()) {
                if (!player.isSpectator() && player.isAlive() && player.getBoundingBox().intersects(getBoundingBox())) {
                    playerTouch(player);
                    if (isRemoved()) return;
                }
            }
        }
    }

    /** The player gets the experience of one of the merged orbs; the orb is gone when none is left. */
    public void playerTouch(Player player) {
        if (level().isClientSide()) return;
        // There is no pickup delay here and no mending repair, unlike the real orb, which waits
        // for the player's takeXpDelay and first spends experience repairing items.
        player.giveExperiencePoints(value);
        if (--count <= 0) discard();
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
        output.putShort("Value", (short) value);
        output.putInt("Count", count);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getShortOr("Health", (short) 5);
        age = input.getShortOr("Age", (short) 0);
        value = input.getShortOr("Value", (short) 0);
        count = Math.max(input.getIntOr("Count", 1), 1);
    }
}
