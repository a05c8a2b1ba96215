/*
 * Draws the item held in a Dislocator Pedestal on the block, and a floating name while the
 * crosshair is on it. Each frame, extractRenderState copies the block's rotation, the item's
 * render data and an optional label into a State. submit then positions the item from that State
 * alone. State is reset each frame, so nothing carries over from an earlier pedestal or frame.
 */
package net.calvolor.draconicnext.common.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.block.DislocatorPedestalBlock;
import net.calvolor.draconicnext.common.block.DislocatorPedestalBlockEntity;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorData;
import net.calvolor.draconicnext.common.transport.AdvancedDislocatorItem;

/**
 * The Dislocator Pedestal's display: the held item, tilted and turned to the
 * block's rotation, with a name tag while the player looks at the pedestal.
 */
public final class DislocatorPedestalRenderer implements BlockEntityRenderer<DislocatorPedestalBlockEntity, DislocatorPedestalRenderer.State> {
    private final ItemModelResolver items;

    public static final class State extends BlockEntityRenderState {
        public final ItemStackRenderState item = new ItemStackRenderState();
        public float rotation;
        public Component name;
    }

    public DislocatorPedestalRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DislocatorPedestalBlockEntity pedestal, State state, float tick, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(pedestal, state, tick, camera, overlay);
        // Each ROTATION step is 22.5 degrees, so a value of 4 gives 90 degrees.
        state.rotation = pedestal.getBlockState().getValue(DislocatorPedestalBlock.ROTATION) * 22.5F;
        ItemStack stack = pedestal.getItem(0);
        // The block position's hash is passed as the seed, so each pedestal gets its own stable
        // value instead of a per-frame one.
        this.items.updateForTopItem(state.item, stack, ItemDisplayContext.FIXED, pedestal.getLevel(), null, pedestal.getBlockPos().hashCode());
        // Cleared every frame so a label from an earlier look does not linger once the crosshair
        // moves away.
        state.name = null;
        // The label only shows while the player looks at this pedestal.
        if (!stack.isEmpty() && Minecraft.getInstance().hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(pedestal.getBlockPos())) {
            state.name = label(stack);
        }
    }

    private static Component label(ItemStack stack) {
        // A custom name wins over the selected entry's name; otherwise there is no label.
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            // The hover name is used here because it reflects the custom name that this branch has
            // just checked for.
            return stack.getHoverName();
        }
        if (stack.getItem() instanceof AdvancedDislocatorItem) {
            // An Advanced Dislocator without a selected entry gets no label.
            AdvancedDislocatorData.Entry entry = AdvancedDislocatorItem.data(stack).selectedEntry();
            if (entry != null) {
                return Component.literal(entry.name());
            }
        }
        return null;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.item.isEmpty()) {
            // An empty pedestal draws nothing, not even a name tag that extractRenderState might
            // have set.
            return;
        }
        if (state.name != null) {
            // The tag sits just above the block's top face, centred on the block.
            collector.submitNameTag(pose, new Vec3(0.5, 1.15, 0.5), 0, state.name, false, state.lightCoords, camera);
        }
        pose.pushPose();
        // Moving to the block centre first makes the Y turn spin the item in place rather than
        // around the block corner.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-state.rotation));
        // This offset is applied after the turn, so it follows the block's facing.
        pose.translate(0.0, 0.79, 0.02);
        // Tilts the item back 67.5 degrees so it lies angled on the pedestal top, then halves its
        // size.
        pose.mulPose(Axis.XP.rotationDegrees(-67.5F));
        pose.scale(0.5F, 0.5F, 0.5F);
        state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        // Restores the pose pushed above so the transforms do not leak into later rendering.
        pose.popPose();
    }
}
