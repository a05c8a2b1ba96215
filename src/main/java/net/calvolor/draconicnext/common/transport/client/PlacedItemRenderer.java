/*
 * Draws the items held by a placed-item block entity in two phases. extractRenderState copies each
 * slot's model, centre, turn angle and flags into a reusable State. submit then sets up one pose
 * per item from that State. Blocks are lifted and shrunk upright, while other items are tipped
 * flat and scaled by how many items share the spot. Extraction must run before submit, since
 * submit reads only the State.
 */
package net.calvolor.draconicnext.common.transport.client;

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
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.transport.PlacedItemBlockEntity;

/** Renders up to four placed items on their supporting face; blocks stand upright, other items lie flat. */
public final class PlacedItemRenderer implements BlockEntityRenderer<PlacedItemBlockEntity, PlacedItemRenderer.State> {
    /**
     * Resolves item stacks into render states during extraction; it is taken from the provider
     * context once per renderer.
     */
    private final ItemModelResolver items;

    public PlacedItemRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Runs once per frame before submit. It overwrites the first count entries of the State's
     * arrays and leaves the later entries untouched.
     */
    @Override
    public void extractRenderState(PlacedItemBlockEntity placed, State state, float partialTick, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(placed, state, partialTick, camera, overlay);
        state.support = placed.support();
        // Caps the count at the entity's slot limit, and the State's arrays hold four entries.
        state.count = Math.min(placed.stacks().size(), PlacedItemBlockEntity.SLOTS);
        state.single = state.count == 1;
        for (int i = 0; i < state.count; i++) {
            ItemStack stack = placed.stacks().get(i);
            // The seed is the block position's hash plus the slot index, so each slot gets a
            // different seed that stays the same from frame to frame.
            this.items.updateForTopItem(state.items[i], stack, ItemDisplayContext.FIXED, placed.getLevel(), null, placed.getBlockPos().hashCode() + i);
            state.centres[i] = placed.center(i);
            // The entity stores rotation in steps, and each step is 45 degrees, so step 3 becomes
            // 135.
            state.rotation[i] = placed.rotation(i) * 45.0F;
            state.block[i] = stack.getItem() instanceof BlockItem;
            // Stacks with the enchantable component count as tools and get the larger single-item
            // scale in submit.
            state.tool[i] = stack.has(DataComponents.ENCHANTABLE);
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        for (int i = 0; i < state.count; i++) {
            // Skips slots whose stack resolved to no model, so they push no pose.
            if (state.items[i].isEmpty()) {
                continue;
            }
            Vec3 centre = state.centres[i];
            // Each item's transforms sit between a push and a pop, so nothing carries over to the
            // next slot.
            pose.pushPose();
            pose.translate(centre.x, centre.y, centre.z);
            // Rotates local +Y to point away from the supporting face. With the default DOWN
            // support the opposite is UP, so an item on the floor is left unrotated.
            pose.mulPose(state.support.getOpposite().getRotation());
            pose.mulPose(Axis.YP.rotationDegrees(-state.rotation[i]));
            if (state.block[i]) {
                pose.translate(0.0, 0.15D, 0.0);
                pose.scale(0.60F, 0.60F, 0.60F);
            } else {
                // Tips non-block items 90 degrees about X, so they lie flat against the support
                // instead of standing on edge.
                pose.mulPose(Axis.XP.rotationDegrees(-90.0F));
                // A single tool draws at 0.75 and any other single item at 0.55. When two or more
                // share the block, each is drawn at 0.42.
                float scale = state.single && state.tool[i] ? 0.75F : (state.single ? 0.55F : 0.42F);
                pose.scale(scale, scale, scale);
            }
            state.items[i].submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }

    /**
     * Frame state filled by extractRenderState. Its arrays have four entries, and only indices
     * below count are meaningful in the current frame.
     */
    public static final class State extends BlockEntityRenderState {
        public final ItemStackRenderState[] items = {
                new ItemStackRenderState(), new ItemStackRenderState(),
                new ItemStackRenderState(), new ItemStackRenderState()
        };
        public final Vec3[] centres = new Vec3[4];
        public final float[] rotation = new float[4];
        public final boolean[] block = new boolean[4];
        public final boolean[] tool = new boolean[4];
        public int count;
        public boolean single;
        /**
         * Defaults to DOWN until the first extraction replaces it with the entity's support.
         */
        public Direction support = Direction.DOWN;
    }
}
