/*
 * Renders reactor component block entities. extractRenderState copies the facing, the injector
 * flag, the spin speed and the interpolated rotation into State. submit centres the pose and turns
 * it by facing. It then hands off to ReactorModels as an injector or a stabilizer, with brightness
 * set to speed over MAX_SPIN_SPEED.
 */
package net.calvolor.draconicnext.common.reactor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.reactor.ReactorComponentBlockEntity;

/** Renders reactor stabilizers and injectors, oriented by their facing. */
public final class ReactorComponentRenderer implements BlockEntityRenderer<ReactorComponentBlockEntity, ReactorComponentRenderer.State> {

    /**
     * Per-frame snapshot filled by extractRenderState; facing is UP until the first extract.
     */
    public static final class State extends BlockEntityRenderState {
        Direction facing = Direction.UP;
        boolean injector;
        float rotation;
        float speed;
    }

    public ReactorComponentRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ReactorComponentBlockEntity component, State state, float partialTick, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(component, state, partialTick, camera, overlay);
        state.facing = component.facing();
        state.injector = component.injector();
        state.speed = component.animRotationSpeed;
        // Advances the stored angle by the fraction of a tick elapsed. Example: animRotation 10,
        // speed 4 and partialTick 0.5 give 12.
        state.rotation = component.animRotation + partialTick * component.animRotationSpeed;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Moves to the block centre so that orient rotates about it; popPose restores the pose
        // afterwards.
        pose.translate(0.5D, 0.5D, 0.5D);
        orient(pose, state.facing);

        // Spinning at MAX_SPIN_SPEED gives brightness 1, and a stopped component gives 0.
        float brightness = state.speed / ReactorComponentBlockEntity.MAX_SPIN_SPEED;
        if (state.injector) {
            ReactorModels.injector(pose, collector, brightness, state.lightCoords, OverlayTexture.NO_OVERLAY, state.breakProgress);
        } else {
            // The second rotation turns at a fifth of the first.
            ReactorModels.stabilizer(pose, collector, state.rotation, state.rotation * 0.2F,
                    brightness, state.lightCoords, OverlayTexture.NO_OVERLAY, state.breakProgress);
        }
        pose.popPose();
    }

    static void orient(PoseStack pose, Direction facing) {
        // NORTH falls to the default case and stays unrotated; the horizontal faces turn about Y
        // and UP and DOWN tilt ±90° about X.
        switch (facing) {
            case SOUTH -> pose.mulPose(Axis.YP.rotationDegrees(180.0F));
            case EAST -> pose.mulPose(Axis.YP.rotationDegrees(-90.0F));
            case WEST -> pose.mulPose(Axis.YP.rotationDegrees(90.0F));
            case UP -> pose.mulPose(Axis.XP.rotationDegrees(90.0F));
            case DOWN -> pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
            default -> {}
        }
    }
}
