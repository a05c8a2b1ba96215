// Stand-in for Minecraft's EnderDragonPart (not served here): one hit box of the dragon; damage goes to the dragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Damage to any part reaches the dragon in full here, whereas Minecraft hands the hit part to the
 * dragon and cuts the damage on parts other than the head.
 */
public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;
    private final EntityDimensions size;

    public EnderDragonPart(EnderDragon parentMob, String name, float width, float height) {
        super(parentMob.getType(), parentMob.level());
        this.size = EntityDimensions.scalable(width, height);
        this.parentMob = parentMob;
        this.name = name;
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) { return size == null ? EntityDimensions.scalable(0.0F, 0.0F) : size; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return !isInvulnerableTo(level, source) && parentMob.hurtServer(level, source, amount);
    }

    @Override
    public boolean isPickable() { return true; }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean is(Entity other) { return this == other || parentMob == other; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {}
}
