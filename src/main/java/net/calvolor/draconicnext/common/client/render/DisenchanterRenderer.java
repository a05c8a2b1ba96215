package net.calvolor.draconicnext.common.client.render;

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
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.block.DisenchanterBlockEntity;

/**
 * Draws the Disenchanter's contents on its top: the enchanted item floating and turning over the middle, the
 * blank book lying on one side and the extracted book on the other.
 */
public final class DisenchanterRenderer implements BlockEntityRenderer<DisenchanterBlockEntity, DisenchanterRenderer.State> {
    /** Slots: the item being stripped, the blank book, the enchanted book made from it. */
    private static final int TOOL = 0, BOOK = 1, RESULT = 2;

    public static final class State extends BlockEntityRenderState {
        final ItemStackRenderState tool = new ItemStackRenderState();
        final ItemStackRenderState book = new ItemStackRenderState();
        final ItemStackRenderState result = new ItemStackRenderState();
        float spin;
        float bob;
        /** The light over the block, where the items are. */
        int light;
    }

    private final ItemModelResolver items;

    public DisenchanterRenderer(BlockEntityRendererProvider.Context context) {
        items = context.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DisenchanterBlockEntity disenchanter, State state, float partialTick, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(disenchanter, state, partialTick, camera, overlay);
        Level level = disenchanter.getLevel();
        BlockPos pos = disenchanter.getBlockPos();
        int seed = pos.hashCode();
        items.updateForTopItem(state.tool, disenchanter.getItem(TOOL), ItemDisplayContext.FIXED, level, null, seed);
        items.updateForTopItem(state.book, disenchanter.getItem(BOOK), ItemDisplayContext.FIXED, level, null, seed + 1);
        items.updateForTopItem(state.result, disenchanter.getItem(RESULT), ItemDisplayContext.FIXED, level, null, seed + 2);

        float time = (level == null ? 0L : level.getGameTime() % 3600L) + partialTick;
        state.spin = time * 1.5F;
        state.bob = (float) Math.sin(time / 12.0F) * 0.04F;
        // The block itself is solid, so its own light is dark; the items take the light above it.
        if (level != null) {
            BlockPos above = pos.above();
            state.light = level.getBrightness(LightLayer.SKY, above) << 20 | level.getBrightness(LightLayer.BLOCK, above) << 4;
        } else {
            state.light = state.lightCoords;
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!state.tool.isEmpty()) {
            pose.pushPose();
            pose.translate(0.5, 1.3 + state.bob, 0.5);
            pose.scale(0.5F, 0.5F, 0.5F);
            pose.mulPose(Axis.YN.rotationDegrees(state.spin));
            state.tool.submit(pose, collector, state.light, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        // The books lie flat on the top, the blank one to the west and the enchanted one to the east.
        flat(state.book, 0.25, state, pose, collector);
        flat(state.result, 0.75, state, pose, collector);
    }

    private static void flat(ItemStackRenderState item, double x, State state, PoseStack pose, SubmitNodeCollector collector) {
        if (item.isEmpty()) return;
        pose.pushPose();
        pose.translate(x, 1.0 + 0.02, 0.5);
        pose.mulPose(Axis.XP.rotationDegrees(90.0F));
        pose.scale(0.35F, 0.35F, 0.35F);
        item.submit(pose, collector, state.light, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }
}
