// Stand-in for Minecraft's EnderDragon (not served here): only what Draconic Next calls. Health, phase, fight (the
// End's, which its death ends) and body parts (kept at the dragon's position); no flight or attacks.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EnderDragonFight;

/**
 * Every body part is moved to the dragon's own position each step, whereas Minecraft places each
 * part at its own offset along the neck, body, tail and wings.
 */
public class EnderDragon extends Mob implements Enemy {
    private final EnderDragonPart[] subEntities;
    private final EnderDragonPhaseManager phaseManager;
    private EnderDragonFight dragonFight;
    public int dragonDeathTime;
    public final DragonFlightHistory flightHistory = new DragonFlightHistory();

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.subEntities = new EnderDragonPart[] {
            new EnderDragonPart(this, "head", 1.0F, 1.0F),
            new EnderDragonPart(this, "neck", 3.0F, 3.0F),
            new EnderDragonPart(this, "body", 5.0F, 3.0F),
            new EnderDragonPart(this, "tail", 2.0F, 2.0F),
            new EnderDragonPart(this, "tail", 2.0F, 2.0F),
            new EnderDragonPart(this, "tail", 2.0F, 2.0F),
            new EnderDragonPart(this, "wing", 4.0F, 2.0F),
            new EnderDragonPart(this, "wing", 4.0F, 2.0F)
        };
        setHealth(getMaxHealth());
        this.noPhysics = true;
        this.phaseManager = new EnderDragonPhaseManager(this);
        if (level instanceof ServerLevel server) this.dragonFight = server.getDragonFight();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0).add(Attributes.CAMERA_DISTANCE, 16.0);
    }

    public EnderDragonPhaseManager getPhaseManager() { return phaseManager; }

    public EnderDragonFight getDragonFight() { return dragonFight; }

    public EnderDragonPart[] getSubEntities() { return subEntities; }

    @Override
    public void aiStep() {
        super.aiStep();
        for (EnderDragonPart part : subEntities) part.setPos(getX(), getY(), getZ());
    }

    @Override
    protected void tickDeath() {
        phaseManager.setPhase(EnderDragonPhase.DYING);
        // After 200 death ticks the dragon is removed without dropping experience, which
        // Minecraft's dragon does drop as it dies.
        if (++dragonDeathTime >= 200 && level() instanceof ServerLevel) {
            if (dragonFight != null) dragonFight.setDragonKilled(this);
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean canBeAffected(net.minecraft.world.effect.MobEffectInstance effect) { return false; }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

}
