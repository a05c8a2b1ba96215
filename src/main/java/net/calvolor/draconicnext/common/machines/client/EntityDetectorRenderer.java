/*
 * Renders a floating item above an entity detector block: a wither skeleton skull for advanced
 * detectors and an ender eye otherwise, scaled and turned to follow the block entity's rotation.
 * Each frame, extractRenderState copies the item model, scale and angles into a State, and submit
 * then draws from that State alone, so it depends on extraction having run first.
 */
package net.calvolor.draconicnext.common.machines.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.machines.EntityDetectorBlockEntity;

public final class EntityDetectorRenderer implements BlockEntityRenderer<EntityDetectorBlockEntity, EntityDetectorRenderer.State> {

    public static final class State extends BlockEntityRenderState {
        final ItemStackRenderState item = new ItemStackRenderState();
        float yaw, pitch, scale;
    }

    private final ItemModelResolver items;
    /**
     * Created lazily on first use and shared by every detector this renderer draws, so no stack is
     * allocated per frame.
     */
    private ItemStack eye, skull;

    public EntityDetectorRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(EntityDetectorBlockEntity be, State s,
                                   float tickDelta, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(be, s, tickDelta, cameraPosition, breakProgress);

        boolean adv = be.advanced();
        ItemStack stack;
        if (adv) {
            if (skull == null) skull = new ItemStack(Items.WITHER_SKELETON_SKULL);
            stack = skull;
        } else {
            if (eye == null) eye = new ItemStack(Items.ENDER_EYE);
            stack = eye;
        }
        // The block position's hash is the seed, so a given block keeps the same seed from frame
        // to frame.
        this.items.updateForTopItem(s.item, stack, ItemDisplayContext.FIXED,
                be.getLevel(), null, be.getBlockPos().hashCode());

        s.scale = adv ? 0.50f : 0.35f;
        // Interpolates between the last and current horizontal rotation, e.g. lastHRot 1.0, hRot
        // 2.0, tickDelta 0.25 gives 1.25.
        float h = be.lastHRot + (be.hRot - be.lastHRot) * tickDelta;
        // rotations are stored in radians; convert to degrees
        s.yaw   = -h * 57.295776f - 90f;
        // yRot is used as is, without interpolation; yRot 0 gives a pitch of 90 degrees.
        s.pitch = -be.yRot * 57.295776f + 90f;
    }

    @Override
    public void submit(State s, PoseStack p, SubmitNodeCollector col, CameraRenderState camera) {
        // Push and pop keep this translation, scale and rotation from leaking into later draws on
        // the same stack.
        p.pushPose();
        p.translate(0.5, 0.73, 0.5);
        p.scale(s.scale, s.scale, s.scale);
        // Yaw is applied before pitch, so the pitch tilts about the already turned X axis.
        p.mulPose(Axis.YP.rotationDegrees(s.yaw));
        p.mulPose(Axis.XP.rotationDegrees(s.pitch));
        s.item.submit(p, col, s.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        p.popPose();
    }
}
