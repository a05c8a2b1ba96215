// Stand-in for Minecraft's WitherBoss (not served here): a monster with the wither's attributes and its spawn
// invulnerability (counted down each tick, healing, ending in a blast; no damage meanwhile); no attacks.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Has no boss bar and no skull attacks, unlike Minecraft's wither; only the spawn countdown with
 * its healing and final blast is kept.
 */
public class WitherBoss extends Monster {
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
        setHealth(getMaxHealth());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.MOVEMENT_SPEED, 0.6)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.ARMOR, 4.0);
    }

    public int getInvulnerableTicks() { return invulnerableTicks; }

    public void setInvulnerableTicks(int ticks) { this.invulnerableTicks = ticks; }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        if (invulnerableTicks > 0) {
            int ticks = invulnerableTicks - 1;
            if (ticks <= 0) level.explode(this, getX(), getEyeY(), getZ(), 7.0F, false, Level.ExplosionInteraction.MOB);
            setInvulnerableTicks(ticks);
            if (tickCount % 10 == 0) heal(10.0F);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // While invulnerable, only out-of-world damage gets through here, whereas Minecraft lets
        // through any damage tagged to bypass invulnerability.
        if (invulnerableTicks > 0 && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Invul", invulnerableTicks);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        invulnerableTicks = input.getIntOr("Invul", 0);
    }
}
