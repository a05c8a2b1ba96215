// Stand-in for Minecraft's TamableAnimal (not served here): an animal that may be tamed by an owner.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import java.util.UUID;

/**
 * setTame ignores its second argument and only sets the flag, whereas Minecraft's tamable animal
 * also runs the animal's taming side effects when that argument is true.
 */
public abstract class TamableAnimal extends Animal {
    private boolean tame;
    private UUID ownerId;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }

    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }

    public void setOwner(LivingEntity owner) { this.ownerId = owner == null ? null : owner.getUUID(); }

    public LivingEntity getOwner() {
        return ownerId != null && level().getEntity(ownerId) instanceof LivingEntity owner ? owner : null;
    }

    public boolean isOwnedBy(LivingEntity entity) { return ownerId != null && ownerId.equals(entity.getUUID()); }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Tame", tame);
        if (ownerId != null) output.putString("Owner", ownerId.toString());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        tame = input.getBooleanOr("Tame", false);
        ownerId = input.getString("Owner").map(UUID::fromString).orElse(null);
    }
}
