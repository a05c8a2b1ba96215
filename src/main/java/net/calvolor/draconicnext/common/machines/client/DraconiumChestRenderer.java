/*
 * Renders the draconium chest both as a block entity and as an item from one model built once from
 * static parts. For a block, extractRenderState copies the facing, an eased lid opening and the
 * colour into a State. submit then rotates about the block centre and calls submitChest, which
 * swings the lid about its hinge on the pose stack. ItemRenderer reuses submitChest with the lid
 * closed and the colour taken from the stack, and Unbaked is its codec-backed factory.
 */
package net.calvolor.draconicnext.common.machines.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.machines.DraconiumChestBlock;
import net.calvolor.draconicnext.common.machines.DraconiumChestBlockEntity;
import net.calvolor.draconicnext.common.machines.MachinesContent;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draws the draconium chest: a chest-shaped body, lid and lock, tinted with the chest's colour, the
 * lid swinging open with {@link DraconiumChestBlockEntity#lidAngle(float)}. The block itself renders
 * nothing; {@link ItemRenderer} draws the closed chest as an item, tinted from its
 * {@code chest_colour} component.
 */
public final class DraconiumChestRenderer
        implements BlockEntityRenderer<DraconiumChestBlockEntity, DraconiumChestRenderer.State> {

    public static final Identifier TEXTURE = DraconicNext.id("textures/models/draconium_chest.png");
    /**
     * Cutout rendering of the chest texture; every part uses this render type.
     */
    private static final RenderType RENDER_TYPE = RenderTypes.entityCutout(TEXTURE);

    /**
     * Baked once when the class loads, so every chest and every item render draw these same part
     * instances.
     */
    private static final ModelPart ROOT = layer().bakeRoot();
    private static final ModelPart BOTTOM = ROOT.getChild("bottom");
    private static final ModelPart LID = ROOT.getChild("lid");
    private static final ModelPart LOCK = ROOT.getChild("lock");

    /** The chest's parts, in pixels: body, lid hinged at the back, and the lock on the lid's front. */
    private static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body is 14×10×14 pixels, inset 1 px from each side of the block.
        root.addOrReplaceChild("bottom", CubeListBuilder.create().texOffs(0, 19)
                .addBox(1.0F, 0.0F, 1.0F, 14.0F, 10.0F, 14.0F), PartPose.ZERO);
        root.addOrReplaceChild("lid", CubeListBuilder.create().texOffs(0, 0)
                .addBox(1.0F, 0.0F, 0.0F, 14.0F, 5.0F, 14.0F), PartPose.offset(0.0F, 9.0F, 1.0F));
        root.addOrReplaceChild("lock", CubeListBuilder.create().texOffs(0, 0)
                .addBox(7.0F, -2.0F, 14.0F, 2.0F, 4.0F, 1.0F), PartPose.offset(0.0F, 9.0F, 1.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** Per-frame snapshot: facing, eased lid opening and colour. */
    public static final class State extends BlockEntityRenderState {
        float yRot;
        float lid;
        /**
         * Starts at the default colour, so a state that has not been filled yet still draws the
         * usual tint.
         */
        int colour = DraconiumChestBlockEntity.DEFAULT_COLOUR;
    }

    public DraconiumChestRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DraconiumChestBlockEntity chest, State state, float partialTick, Vec3 camera,
                                   ModelFeatureRenderer.CrumblingOverlay breaking) {
        BlockEntityRenderer.super.extractRenderState(chest, state, partialTick, camera, breaking);
        // Falls back to south, which means no rotation, when the block state has no FACING
        // property.
        Direction facing = chest.getBlockState().hasProperty(DraconiumChestBlock.FACING)
                ? chest.getBlockState().getValue(DraconiumChestBlock.FACING) : Direction.SOUTH;
        state.yRot = yRot(facing);
        // Ease-out cubic: lid = 1 − (1 − a)³. For example, a = 0.5 gives 1 − 0.125 = 0.875, so the
        // lid moves quickly at first and then slows as it nears the end.
        float open = 1.0F - Math.clamp(chest.lidAngle(partialTick), 0.0F, 1.0F);
        state.lid = 1.0F - open * open * open;
        state.colour = chest.colour();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Translating to the centre before rotating, and back after, turns the chest in place
        // instead of swinging it around the block's corner.
        pose.translate(0.5F, 0.5F, 0.5F);
        pose.mulPose(Axis.YP.rotationDegrees(-state.yRot));
        pose.translate(-0.5F, -0.5F, -0.5F);
        submitChest(pose, collector, state.lid, state.colour, state.lightCoords, OverlayTexture.NO_OVERLAY,
                state.breakProgress);
        pose.popPose();
    }

    /** The facing as a yaw, south being 0 (the lock faces the way the chest faces). */
    private static float yRot(Direction facing) {
        // UP and DOWN, and any facing not listed, fall to 0, the south orientation.
        return switch (facing) {
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Submits the chest in block space (0..1), {@code lid} open from 0 to 1, tinted with {@code colour}.
     * The lid's swing goes onto the pose stack (about its hinge), so the shared parts stay unposed.
     */
    static void submitChest(PoseStack pose, SubmitNodeCollector collector, float lid, int colour, int light,
                            int overlay, ModelFeatureRenderer.CrumblingOverlay breaking) {
        // Forces full alpha and keeps only the RGB of colour, whatever its high byte holds.
        int tint = 0xFF000000 | colour & 0xFFFFFF;
        // The body is drawn before the lid's push, so the hinge rotation never moves it.
        collector.submitModelPart(BOTTOM, pose, RENDER_TYPE, light, overlay, null, tint, breaking);
        pose.pushPose();
        // These three steps rotate about the hinge line at y=9/16, z=1/16. The lid reaches −90°
        // about X at lid = 1, and the lock is drawn under the same pose, so it moves with the lid.
        pose.translate(0.0F, 9.0F / 16.0F, 1.0F / 16.0F);
        pose.mulPose(Axis.XP.rotation(-(lid * (float) Math.PI / 2.0F)));
        pose.translate(0.0F, -9.0F / 16.0F, -1.0F / 16.0F);
        collector.submitModelPart(LID, pose, RENDER_TYPE, light, overlay, null, tint, breaking);
        collector.submitModelPart(LOCK, pose, RENDER_TYPE, light, overlay, null, tint, breaking);
        pose.popPose();
    }

    /** The chest as an item: closed, tinted with the item's {@code chest_colour}. */
    public static final class ItemRenderer implements SpecialModelRenderer<Integer> {

        public static final Identifier TYPE = DraconicNext.id("draconium_chest");

        @Override
        public Integer extractArgument(ItemStack stack) {
            // Chests with no chest_colour component render in
            // DraconiumChestBlockEntity.DEFAULT_COLOUR.
            return stack.getOrDefault(MachinesContent.get().chestColour.get(), DraconiumChestBlockEntity.DEFAULT_COLOUR);
        }

        @Override
        public void submit(Integer colour, PoseStack pose, SubmitNodeCollector collector, int light, int overlay,
                           boolean glint, int outline) {
            // The lid angle of 0 keeps the chest closed, and there is no crumbling overlay for an
            // item.
            submitChest(pose, collector, 0.0F, colour == null ? DraconiumChestBlockEntity.DEFAULT_COLOUR : colour,
                    light, overlay, null);
        }

        public void getExtents(Consumer<Vector3fc> output) {
            // These are two opposite corners of the model's bounds in block units: 1/16 to 15/16
            // across and 0 to 15/16 up.
            output.accept(new Vector3f(1.0F / 16.0F, 0.0F, 1.0F / 16.0F));
            output.accept(new Vector3f(15.0F / 16.0F, 15.0F / 16.0F, 15.0F / 16.0F));
        }

        public record Unbaked() implements SpecialModelRenderer.Unbaked<Integer> {
            /**
             * MapCodec.unit has no fields to read; each decode yields this one instance.
             */
            public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

            public MapCodec<Unbaked> type() {
                return MAP_CODEC;
            }

            @Override
            public SpecialModelRenderer<Integer> bake(SpecialModelRenderer.BakingContext context) {
                // A new renderer is built for each bake; it keeps no fields, so separate instances
                // draw the same way.
                return new ItemRenderer();
            }
        }
    }
}
