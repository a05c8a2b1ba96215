package net.calvolor.draconicnext.common.guardian.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the guardian's death: camera shake for nearby viewers and
 * the music volume, both phased to the death timeline.
 */
public final class GuardianDeathEffects {
    /** Dying guardians are looked for within this distance. */
    private static final double RANGE = 1024.0;
    /** The shake fades to nothing at this distance. */
    private static final double FALLOFF = 256.0;
    private static final int KICK_TICKS = 18;
    /** Rotation currently applied by the shake, undone before the next recompute. */
    private static float lastYaw;
    private static float lastPitch;
    private static int lastHookTick = Integer.MIN_VALUE;
    /** The nearest dying guardian, found each {@link #tick()} for the camera hook. */
    @Nullable
    private static DraconicGuardian dying;

    private GuardianDeathEffects() {
    }

    /**
     * Render-thread camera offsets for a death in view, phased to the timeline.
     * Calling this marks the camera hook as active, which silences the tick
     * fallback while it keeps being called.
     */
    public static float @Nullable [] cameraShake(float partialTicks) {
        // tick leaves the shake to this hook until 40 client ticks after the last call.
        lastHookTick = GuardianClient.clientTicks();
        var mc = Minecraft.getInstance();
        var viewer = mc.getCameraEntity();
        var guardian = dying;
        if (viewer == null || mc.level == null || guardian == null || guardian.isRemoved()
                || guardian.level() != viewer.level()) {
            return null;
        }
        return offsets(guardian, guardian.getDeathTicks() + partialTicks, viewer);
    }

    private static float[] offsets(DraconicGuardian guardian, float ticks, Entity viewer) {
        // Shake falls off linearly with distance: half strength at 128 blocks, none at 256 or
        // beyond.
        float intensity = intensity(ticks)
                * (float) Math.max(0, 1.0 - Math.sqrt(viewer.distanceToSqr(guardian)) / FALLOFF);
        // Seeding by entity id keeps two dying guardians from shaking in step.
        float seed = guardian.getId() * 0.37f;
        // One wave per axis at unrelated rates, seeded by entity id.
        float yaw = (float) Math.sin(ticks * 1.73f + seed) * intensity;
        // Pitch swings at 80% of the yaw amplitude.
        float pitch = (float) Math.cos(ticks * 1.31f + seed * 2.0f) * intensity * 0.8f;
        return new float[]{yaw, pitch};
    }

    /** Peak degrees of shake per stage of the death. */
    static float intensity(float ticks) {
        return switch (GuardianTimeline.stageAt(ticks)) {
            case SPIRAL -> 0.08f;
            case REACTION, SUSPENSION -> 0.14f;
            case DISINTEGRATION -> 0.22f;
            case BUILDUP -> 0.22f + 0.75f * GuardianTimeline.progress(ticks, GuardianTimeline.DISINTEGRATION_END, GuardianTimeline.BUILDUP_END);
            case COLLAPSE -> 0.025f;
            // Falls from 1.35 to 0 between SHOCKWAVE_TICK and tick 274.
            case AFTERMATH -> 1.35f * (1.0f - GuardianTimeline.progress(ticks, GuardianTimeline.SHOCKWAVE_TICK, 274));
        };
    }

    /** Client game tick: shake the camera when no camera hook is active, and set the music volume. */
    static void tick() {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (mc.level == null || player == null) {
            // dying is cleared only when the world or player is gone. A pause keeps it for the
            // camera hook.
            dying = null;
        }
        if (mc.level == null || player == null || mc.isPaused()) {
            reset(player);
            GuardianMusic.setExternalVolume(1.0f);
            return;
        }
        // Also publishes the guardian to the static field that cameraShake reads.
        var guardian = dying = findDyingGuardian(player);
        if (guardian == null) {
            reset(player);
            GuardianMusic.setExternalVolume(1.0f);
            return;
        }

        int ticks = guardian.getDeathTicks();
        // Duck the music through the collapse and fade it out over the aftermath.
        switch (GuardianTimeline.stageAt(ticks)) {
            case COLLAPSE -> GuardianMusic.setExternalVolume(0.025f);
            case AFTERMATH -> GuardianMusic.setExternalVolume(0.65f *
                (1.0f - GuardianTimeline.progress(ticks, GuardianTimeline.SHOCKWAVE_TICK, GuardianTimeline.END_TICK)));
            default -> GuardianMusic.setExternalVolume(1.0f);
        }
        // Within 2 seconds of a hook call, the tick-based shake stands down and undoes its own
        // offset.
        if (GuardianClient.clientTicks() - lastHookTick < 40) {
            reset(player); // the camera hook is shaking the view itself
            return;
        }
        // The shake is applied as a delta: undo last tick's, stack on this tick's.
        float[] shake = offsets(guardian, ticks, player);
        // Adding the new offset and subtracting the previous one keeps the player's own turning
        // intact.
        player.setYRot(player.getYRot() + shake[0] - lastYaw);
        // Pitch is clamped to the ±90° range the game allows.
        player.setXRot(Math.max(-90f, Math.min(90f, player.getXRot() + shake[1] - lastPitch)));
        lastYaw = shake[0];
        lastPitch = shake[1];
    }

    /** Undo whatever rotation the shake still holds. */
    private static void reset(@Nullable LocalPlayer player) {
        // Rotation is only touched when an offset is still held, but both stored offsets are
        // always cleared.
        if (player != null && (lastYaw != 0f || lastPitch != 0f)) {
            player.setYRot(player.getYRot() - lastYaw);
            player.setXRot(Math.max(-90f, Math.min(90f, player.getXRot() - lastPitch)));
        }
        lastYaw = 0f;
        lastPitch = 0f;
    }

    /** The nearest guardian within {@link #RANGE} that is mid-death, if any. */
    private static @Nullable DraconicGuardian findDyingGuardian(Entity viewer) {
        DraconicGuardian found = null;
        double best = Double.MAX_VALUE;
        for (var entity : Minecraft.getInstance().level.entitiesForRendering()) {
            // A positive death-tick count marks a guardian as mid-death.
            if (entity instanceof DraconicGuardian guardian && guardian.getDeathTicks() > 0) {
                double distance = viewer.distanceToSqr(guardian);
                // Comparing squared distances avoids a square root; RANGE² is 1,048,576.
                if (distance < best && distance <= RANGE * RANGE) {
                    found = guardian;
                    best = distance;
                }
            }
        }
        return found;
    }
}
