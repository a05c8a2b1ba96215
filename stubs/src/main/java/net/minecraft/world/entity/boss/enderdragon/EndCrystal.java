// Stand-in for Minecraft's EndCrystal (not served here): a crystal with an optional beam target; hurting it
// destroys it (no explosion here).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Damage from any source destroys the crystal here, the dragon's included, and nothing explodes;
 * Minecraft's crystal ignores damage from the dragon and explodes when destroyed.
 */
public class EndCrystal extends Entity {
    private BlockPos beamTarget;
    public int time;

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    public void setBeamTarget(BlockPos target) { this.beamTarget = target; }

    public BlockPos getBeamTarget() { return beamTarget; }

    @Override
    public void tick() {
        super.tick();
        time++;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableToBase(source)) return false;
        if (!isRemoved()) remove(RemovalReason.KILLED);
        return true;
    }

    @Override
    public boolean isPickable() { return true; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (beamTarget != null) output.store("beam_target", BlockPos.CODEC, beamTarget);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        beamTarget = input.read("beam_target", BlockPos.CODEC).orElse(null);
    }
}
