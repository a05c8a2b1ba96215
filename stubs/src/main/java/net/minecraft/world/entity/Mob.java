// Stand-in for Minecraft's Mob (not served here): only what Draconic Next calls. Persistence, the no-AI flag, a
// target and a navigation that records where it was sent; no goals, pathfinding or despawning.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Mob extends LivingEntity {
    private boolean persistenceRequired;
    private boolean noAi;
    private LivingEntity target;
    protected final PathNavigation navigation;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public PathNavigation getNavigation() { return navigation; }

    /** Mobs are never despawned here. */
    public void checkDespawn() {}

    public boolean removeWhenFarAway(double distance) { return true; }

    public boolean checkSpawnRules(LevelAccessor level, EntitySpawnReason reason) { return true; }

    /** True unless the mob's box overlaps other entities or blocks (block collision as the level reports it). */
    public boolean checkSpawnObstruction(LevelReader level) {
        return !(level instanceof Level full) || full.noCollision(this);
    }

    public SpawnGroupData finalizeSpawn(LevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason,
                                        SpawnGroupData groupData) {
        return groupData;
    }

    /** The puff of particles when a spawner makes a mob; nothing to show here. */
    public void spawnAnim() {}

    protected SoundEvent getAmbientSound() { return null; }

    /** Runs the mob's own server-side step each tick (unless it has no AI); no goals here. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (!noAi && level() instanceof ServerLevel server) customServerAiStep(server);
    }

    protected void customServerAiStep(ServerLevel level) {}

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) output.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
