package net.calvolor.draconicnext.common.client.render.energy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyCoreBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyCoreColour;
import net.calvolor.draconicnext.common.block.EnergyStabilizerBlockEntity;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;

/**
 * Draws a formed large stabilizer, the ring of eight stabilizers round a ninth that large energy cores need.
 * Once formed, all nine blocks stop drawing their block model, and the ring is drawn whole from its centre: a
 * large stabilizer sphere on the centre, and a ring of eight small ones revolving round it in the ring's plane.
 *
 * <p>The small stabilizers of ordinary cores are drawn by {@link EnergyCoreRenderer}, which leaves large rings
 * to this renderer. While the ring's core is online the ring turns faster and glows in the core's beam colour.
 */
public final class LargeStabilizerRenderer
        implements BlockEntityRenderer<EnergyStabilizerBlockEntity, LargeStabilizerRenderer.State> {
    /** The purple of the stabilizer spheres, as on the small stabilizers. */
    private static final int BODY = 0xFFA24DFF;
    private static final int IDLE_GLOW = 0x58A24DFF;
    /** How far the revolving orbs sit from the centre, in blocks. */
    private static final float ORBIT = 1.05F;
    private static final int ORBS = 8;

    private static final Identifier SPHERE = EnergyFx.texture("blocks/obj_textures/stabilizer_sphere");
    private final List<ObjModel.Quad> sphere =
            ObjModels.load(DraconicNext.id("models/obj/block/obj_models/stabilizer_sphere.obj"), false).quads();

    public LargeStabilizerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(EnergyStabilizerBlockEntity stabilizer, State state, float partialTicks, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(stabilizer, state, partialTicks, cameraPos, crumbling);
        // Only a ring's centre knows the ring's axis; members and single stabilizers draw nothing here.
        Direction.Axis axis = stabilizer.ringAxis();
        state.formed = axis != null;
        if (!state.formed) return;

        Level level = stabilizer.getLevel();
        long gameTime = level == null ? 0 : level.getGameTime();
        state.time = gameTime % 2_000_000L + partialTicks;

        // The ring faces along its axis, towards its core when the core is known.
        state.facing = positive(axis);
        state.online = false;
        state.glow = IDLE_GLOW;
        BlockPos claimant = stabilizer.claimant();
        if (level != null && claimant != null && level.isLoaded(claimant)
                && level.getBlockEntity(claimant) instanceof EnergyCoreBlockEntity core) {
            BlockPos pos = stabilizer.getBlockPos();
            Direction towardCore = Direction.getApproximateNearest(claimant.getX() - pos.getX(),
                    claimant.getY() - pos.getY(), claimant.getZ() - pos.getZ());
            if (towardCore.getAxis() == axis) state.facing = towardCore;
            state.online = core.controller().active();
            if (state.online) {
                long capacity = core.energy().limits().capacity();
                float fill = capacity <= 0 ? 0 : (float) Math.min(1.0, (double) core.energy().amount() / capacity);
                state.glow = 0xA0000000 | EnergyCoreColour.at(fill, core.controller().tier(), core.colour());
            }
        }
    }

    private static Direction positive(Direction.Axis axis) {
        return switch (axis) {
            case X -> Direction.EAST;
            case Y -> Direction.UP;
            case Z -> Direction.SOUTH;
        };
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!state.formed) return;
        // The ring turns faster while its core is online.
        float turn = state.time * (state.online ? 2.4F : 0.5F);
        int glow = state.glow;

        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // The model's Y axis becomes the ring's axis, so the ring's plane is the model's XZ plane.
        pose.mulPose(state.facing.getRotation());

        // The centre: an opaque sphere in a larger glowing one, turning opposite ways.
        pose.pushPose();
        pose.scale(0.62F, 0.62F, 0.62F);
        pose.mulPose(Axis.YN.rotationDegrees(turn * 1.4F));
        collector.submitCustomGeometry(pose, EnergyFx.opaque(SPHERE),
                (p, vc) -> EnergyFx.mesh(p, vc, sphere, 0, 0, BODY, EnergyFx.FULL_BRIGHT, true));
        pose.popPose();
        pose.pushPose();
        pose.scale(0.8F, 0.8F, 0.8F);
        pose.mulPose(Axis.YP.rotationDegrees(turn * 0.7F));
        collector.submitCustomGeometry(pose, EnergyFx.glow(SPHERE),
                (p, vc) -> EnergyFx.mesh(p, vc, sphere, 0, 0, glow, EnergyFx.FULL_BRIGHT, true));
        pose.popPose();

        // The revolving ring of small stabilizers.
        pose.mulPose(Axis.YP.rotationDegrees(turn));
        for (int i = 0; i < ORBS; i++) {
            double angle = Math.PI * 2 * i / ORBS;
            pose.pushPose();
            pose.translate(Math.cos(angle) * ORBIT, 0.0, Math.sin(angle) * ORBIT);
            pose.scale(0.3F, 0.3F, 0.3F);
            pose.mulPose(Axis.YN.rotationDegrees(turn * 2.0F + i * 45.0F));
            collector.submitCustomGeometry(pose, EnergyFx.opaque(SPHERE),
                    (p, vc) -> EnergyFx.mesh(p, vc, sphere, 0, 0, BODY, EnergyFx.FULL_BRIGHT, true));
            pose.scale(1.25F, 1.25F, 1.25F);
            collector.submitCustomGeometry(pose, EnergyFx.glow(SPHERE),
                    (p, vc) -> EnergyFx.mesh(p, vc, sphere, 0, 0, glow, EnergyFx.FULL_BRIGHT, true));
            pose.popPose();
        }
        pose.popPose();
    }

    @Override
    public int getViewDistance() {
        return 128;
    }

    public AABB getRenderBoundingBox(BlockEntity blockEntity) {
        // The whole 3x3 ring round its centre.
        return new AABB(blockEntity.getBlockPos()).inflate(1.5);
    }

    public static final class State extends BlockEntityRenderState {
        boolean formed;
        boolean online;
        Direction facing = Direction.UP;
        int glow = IDLE_GLOW;
        float time;
    }
}
