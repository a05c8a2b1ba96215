/*
 * Renders GuardianProjectile as a camera-facing quad, blended additively, that steps through eight
 * vertical strips of one texture. extractRenderState copies the entity's tick count into State,
 * and submit derives both the pulsing scale and the animation frame from it.
 */
package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.guardian.GuardianProjectile;

/** Billboarded, additively blended 8-frame chaos-sphere animation. */
public final class GuardianProjectileRenderer extends EntityRenderer<GuardianProjectile, GuardianProjectileRenderer.State> {
    private static final Identifier TEXTURE = DraconicNext.id("textures/entity/projectile_chaos.png");
    private static final int FRAMES = 8;

    public static final class State extends EntityRenderState {
        public int age;
    }

    public GuardianProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected int getBlockLightLevel(GuardianProjectile entity, BlockPos pos) {
        // Full block light, whatever the surroundings.
        return 15;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(GuardianProjectile entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.age = entity.tickCount;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // The scale pulses between 1.55 and 1.85.
        float pulse = 1.7F + 0.15F * (float) Math.sin(state.age * 0.9F);
        pose.scale(pulse, pulse, pulse);
        pose.mulPose(camera.orientation);
        // The frame advances every two ticks. Age 5 gives frame 2, which samples v from 0.25 to
        // 0.375.
        int frame = Math.floorMod(state.age / 2, FRAMES);
        float v0 = frame / (float) FRAMES;
        float v1 = (frame + 1) / (float) FRAMES;
        collector.submitCustomGeometry(pose, GuardianRenderTypes.additive(TEXTURE), (matrices, buffer) -> {
            // The quad spans y from -0.25 to 0.75, so it sits mostly above the entity's origin.
            GuardianRenderTypes.vertex(buffer, matrices, -0.5F, -0.25F, 0, 0, v1, 0xFFFFFFFF);
            GuardianRenderTypes.vertex(buffer, matrices, 0.5F, -0.25F, 0, 1, v1, 0xFFFFFFFF);
            GuardianRenderTypes.vertex(buffer, matrices, 0.5F, 0.75F, 0, 1, v0, 0xFFFFFFFF);
            GuardianRenderTypes.vertex(buffer, matrices, -0.5F, 0.75F, 0, 0, v0, 0xFFFFFFFF);
        });
        pose.popPose();
        // Runs after popPose, so the base submission receives the caller's pose without the scale
        // or rotation.
        super.submit(state, pose, collector, camera);
    }

}
