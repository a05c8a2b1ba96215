package net.calvolor.draconicnext.common.guardian;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A wither summoned by the guardian's Conclave. It fights for the guardian: it never turns on the
 * guardian or on another guardian wither. Once its block breaking is suppressed, its spawn blast
 * still hurts what stands near but leaves the arena's blocks alone.
 */
public class GuardianWither extends WitherBoss {

    /** The power of the blast that ends a wither's invulnerable spawn, as vanilla's. */
    private static final float SPAWN_BLAST = 7.0F;

    private boolean blockBreakingSuppressed;

    public GuardianWither(EntityType<? extends GuardianWither> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createGuardianWitherAttributes() {
        return WitherBoss.createAttributes();
    }

    /** Stops the wither breaking blocks when its spawn blast goes off. */
    public void suppressBlockBreaking() {
        this.blockBreakingSuppressed = true;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        if (this.blockBreakingSuppressed && getInvulnerableTicks() > 0) {
            // The invulnerable countdown as vanilla runs it, ending in a blast that breaks no blocks.
            int ticks = getInvulnerableTicks() - 1;
            if (ticks <= 0) {
                level.explode(this, getX(), getEyeY(), getZ(), SPAWN_BLAST, false, Level.ExplosionInteraction.NONE);
            }
            setInvulnerableTicks(ticks);
            if (this.tickCount % 10 == 0) {
                heal(10.0F);
            }
            return;
        }
        super.customServerAiStep(level);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        if (target instanceof DraconicGuardian || target instanceof GuardianWither) {
            return false;
        }
        return super.canAttack(target);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("suppress_block_breaking", this.blockBreakingSuppressed);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.blockBreakingSuppressed = input.getBooleanOr("suppress_block_breaking", false);
    }
}
