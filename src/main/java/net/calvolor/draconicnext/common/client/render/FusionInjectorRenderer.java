/*
 * Renders the item in a fusion injector's first slot, scaled down, spinning and bobbing just
 * outside the face the block points toward. extractRenderState runs first each frame and copies
 * the facing, the resolved item model and the animation values into a State. submit then reads
 * only that State to place and draw the item. While the crafting effects report the item lifted,
 * an empty stack is resolved instead, so submit draws nothing.
 */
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
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.block.FusionBlock;
import net.calvolor.draconicnext.common.block.FusionInjectorBlockEntity;

import org.joml.Quaternionf;

/** Draws the injector's item floating and spinning in front of the block's facing side. */
public final class FusionInjectorRenderer
        implements BlockEntityRenderer<FusionInjectorBlockEntity, FusionInjectorRenderer.State> {

    private final ItemModelResolver items;

    /**
     * Snapshot handed from extraction to submission; facing stays UP until the first extraction
     * reads the block state.
     */
    public static final class State extends BlockEntityRenderState {
        Direction facing = Direction.UP;
        float spin, bob;
        final ItemStackRenderState item = new ItemStackRenderState();
    }

    public FusionInjectorRenderer(BlockEntityRendererProvider.Context context) {
        items = context.itemModelResolver();
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(FusionInjectorBlockEntity injector, State state, float partialTick,
                                   Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(injector, state, partialTick, cameraPosition, crumbling);
        state.facing = injector.getBlockState().getValue(FusionBlock.FACING);
        // While the crafting effects have lifted the item off this injector, the block hides it.
        ItemStack shown = FusionCraftingEffects.lifted(injector.getLevel(), injector.getBlockPos())
                ? ItemStack.EMPTY : injector.getItem(0);
        // The block position's hash is the model seed; an empty stack leaves state.item empty,
        // which submit checks before drawing.
        items.updateForTopItem(state.item, shown, ItemDisplayContext.FIXED,
                injector.getLevel(), null, injector.getBlockPos().hashCode());
        // A block entity with no level yet animates from time zero.
        long gameTime = injector.getLevel() == null ? 0 : injector.getLevel().getGameTime();
        // Position hash offsets the phase so neighbouring injectors don't move in lockstep.
        float t = gameTime % 3600 + partialTick + (injector.getBlockPos().hashCode() & 63);
        // At 2.2 degrees per tick, one 3600-tick cycle is 7920 degrees, exactly 22 turns, so the
        // spin angle lines up across the wrap.
        state.spin = t * 2.2F;
        // Bob swings between -0.04 and +0.04 of a block, with a period of about 52 ticks (2π /
        // 0.12).
        state.bob = 0.04F * Mth.sin(t * 0.12F);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector nodes, CameraRenderState camera) {
        if (state.item.isEmpty()) return;
        Direction facing = state.facing;
        pose.pushPose();
        // The item centre sits half a block plus bob out from the block centre along the facing
        // normal; for NORTH with bob 0.02, z = 0.5 - 0.52 = -0.02.
        float along = 0.5F + state.bob;
        pose.translate(0.5 + facing.getStepX() * along, 0.5 + facing.getStepY() * along,
                0.5 + facing.getStepZ() * along);
        pose.scale(0.45F, 0.45F, 0.45F);

        // Turn the spin axis to point along the facing direction.
        if (facing == Direction.DOWN) pose.mulPose(Axis.XP.rotationDegrees(180));
        else if (facing.getAxis() != Direction.Axis.Y) {
            // Rotating 90 degrees about (stepZ, 0, -stepX) tips local +Y onto the facing; e.g.
            // EAST gives axis (0, 0, -1), which takes +Y to +X.
            pose.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(90.0), facing.getStepZ(), 0, -facing.getStepX()));
        }
        pose.mulPose(Axis.YN.rotationDegrees(state.spin));
        // lightCoords was filled by the super call during extraction.
        state.item.submit(pose, nodes, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }
}
