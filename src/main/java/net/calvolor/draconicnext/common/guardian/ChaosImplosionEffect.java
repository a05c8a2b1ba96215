package net.calvolor.draconicnext.common.guardian;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The chaos implosion effect. It is client-driven: every phase reads off {@code tickCount},
 * so each client animates its own copy. The client shakes the nearby local player's view and
 * spawns the implosion tracers; the server only discards the entity once the whole sequence
 * is over. It is never saved.
 */
public final class ChaosImplosionEffect extends Entity {

    /**
     * The server discards the effect once tickCount passes BOOM_TICK + BOOM_LIFE = 1700.
     */
    public static final int BOOM_TICK = 700;

    /** How long the effect lasts after {@link #BOOM_TICK}. */
    public static final int BOOM_LIFE = 1000;

    public static final int EXPAND_UNTIL = 30;

    public static final int CONTRACT_FROM = 100;

    public static final int CONTRACT_UNTIL = 130;

    /** Tick the implosion tracers start. */
    public static final int TRACERS_FROM = 100;

    /** Tick the implosion tracers stop. */
    public static final int TRACERS_UNTIL = 600;

    /**
     * The shake runs on even ticks from 132 to 598, since the bounds are exclusive. It ramps to
     * full strength over SHAKE_RAMP ticks, so it is full from tick 230.
     */
    public static final int SHAKE_FROM = 130;
    public static final int SHAKE_UNTIL = 600;
    public static final int SHAKE_RAMP = 100;
    private static final double SHAKE_RANGE = 200.0;

    public ChaosImplosionEffect(EntityType<? extends ChaosImplosionEffect> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // nothing synced: every client animates its own copy off tickCount
    }

    @Override
    public void tick() {
        super.tick();

        if (this.level().isClientSide()) {
            int age = this.tickCount;

            // Shaking on every other tick only.
            if (age > SHAKE_FROM && age < SHAKE_UNTIL && age % 2 == 0) {
                shake(age);
            }

            if (age >= TRACERS_FROM && age < TRACERS_UNTIL) {
                GuardianClientHooks.get().spawnImplosionTracers(this);
            }
        } else if (this.tickCount > BOOM_TICK + BOOM_LIFE) {
            // The whole sequence is over.
            discard();
        }
    }

    private void shake(int age) {
        Player player = GuardianClientHooks.get().localPlayer();
        if (player == null) return;
        // The range test runs per axis, so the area is a cube 400 blocks across, not a sphere.
        if (Math.abs(player.getX() - this.getX()) > SHAKE_RANGE) return;
        if (Math.abs(player.getY() - this.getY()) > SHAKE_RANGE) return;
        if (Math.abs(player.getZ() - this.getZ()) > SHAKE_RANGE) return;

        // Example: at age 180, intensity is (180 - 130) / 100 = 0.5.
        double intensity = Math.min(1.0, (age - SHAKE_FROM) / (double) SHAKE_RAMP);
        double x = (random.nextDouble() - 0.5) * 2.0 * intensity;
        double z = (random.nextDouble() - 0.5) * 2.0 * intensity;
        // Nudges the local player by up to 0.2 blocks on each horizontal axis.
        player.move(MoverType.SELF, new Vec3(x * 0.2, 0.0, z * 0.2));
        player.setYRot(player.getYRot() - (float) (x * 2.0));
        // Pitch is clamped to ±90 degrees, the vanilla range for looking straight up or down.
        player.setXRot(Math.max(-90.0F, Math.min(90.0F, player.getXRot() - (float) (z * 2.0))));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Rendered at any distance.
        return true;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // transient and never saved
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // transient and never saved
    }
}
