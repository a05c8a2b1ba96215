/*
 * Rendering is split into two stages. extractRenderState reads the block state, the game clock and
 * the linked core into a State, and submit draws only from that State. The lens direction is read
 * first: when the block has no lens above or below, extraction returns before writing the later
 * fields, and submit draws nothing. Both layers are the same loaded quad list, emitted through
 * EnergyFx at different scales and render types.
 */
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
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyCoreBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyPylonBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyStructureBlock;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;

/**
 * Draws the energy pylon's lens: the lens block itself is invisible, and in its place a sphere turns in a
 * glowing shell, orange while the pylon outputs and violet while it takes energy in (the colours of its
 * particle stream). While the pylon's linked core is known the shell takes the core's charge colour and the
 * sphere turns faster.
 */
public final class EnergyPylonRenderer implements BlockEntityRenderer<EnergyPylonBlockEntity, EnergyPylonRenderer.State> {
    /**
     * Plain RGB with no alpha. submit ORs in full alpha for the opaque body, and splits the shell
     * colour into channels for its own alpha.
     */
    private static final int OUTPUT = 0xFF8A24, INPUT = 0xB45CFF;

    private static final Identifier SPHERE = EnergyFx.texture("blocks/obj_textures/stabilizer_sphere");
    /**
     * Loaded once per renderer instance, in the field initializer, and shared by every pylon and
     * both layers.
     */
    private final List<ObjModel.Quad> sphere =
            ObjModels.load(DraconicNext.id("models/obj/block/obj_models/stabilizer_sphere.obj"), false).quads();

    public EnergyPylonRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(EnergyPylonBlockEntity pylon, State state, float partialTicks, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(pylon, state, partialTicks, cameraPos, crumbling);
        BlockState block = pylon.getBlockState();
        EnergyStructureBlock.LensSide side = block.hasProperty(EnergyStructureBlock.LENS)
                ? block.getValue(EnergyStructureBlock.LENS) : EnergyStructureBlock.LensSide.NONE;
        // UP gives +1, DOWN gives -1, and anything else gives 0, including a block without the
        // LENS property; 0 disables drawing.
        state.lens = side == EnergyStructureBlock.LensSide.UP ? 1 : side == EnergyStructureBlock.LensSide.DOWN ? -1 : 0;
        if (state.lens == 0) return;

        state.output = block.hasProperty(EnergyStructureBlock.OUTPUT) && block.getValue(EnergyStructureBlock.OUTPUT);
        Level level = pylon.getLevel();
        long gameTime = level == null ? 0 : level.getGameTime();
        // Wrapping the game time at two million keeps this float bounded as the world ages. The
        // pulse on the next line is a sine with a period of 2π·17, about 107 ticks, scaled into
        // the range 0 to 1.
        state.time = gameTime % 2_000_000L + partialTicks;
        // Slow breathing of the shell.
        state.pulse = 0.5F + 0.5F * (float) Math.sin(state.time / 17.0F);

        EnergyCoreBlockEntity core = pylon.connectedCore();
        state.linked = core != null;
        if (core != null) {
            long capacity = core.energy().limits().capacity();
            // The stored share of capacity, capped at 1, and 0 when capacity is zero or less so
            // nothing is divided by zero. For example, 250 of 1000 gives 0.25, which chargeRgb
            // combines with the controller tier.
            float fill = capacity <= 0 ? 0 : (float) Math.min(1.0, (double) core.energy().amount() / capacity);
            state.shellRgb = EnergyCoreBeams.chargeRgb(fill, core.controller().tier());
        } else {
            state.shellRgb = state.output ? OUTPUT : INPUT;
        }
        // The body keeps the direction colour even while linked; only the shell follows the core.
        state.bodyRgb = state.output ? OUTPUT : INPUT;
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.lens == 0) return;
        // In degrees: at time 100 the body stands at 300° when linked or 120° when not, and the
        // shell turns the other way at 0.6 of that.
        float turn = state.time * (state.linked ? 3.0F : 1.2F);
        int body = 0xFF000000 | state.bodyRgb;
        // The shell's alpha follows the pulse from 0.3 to 0.55.
        int shell = EnergyFx.argb(0.3F + 0.25F * state.pulse, (state.shellRgb >> 16 & 255) / 255F,
                (state.shellRgb >> 8 & 255) / 255F, (state.shellRgb & 255) / 255F);

        pose.pushPose();
        // The centre of the lens block above or below the pylon.
        pose.translate(0.5, 0.5 + state.lens, 0.5);
        // The inner push confines the body's 0.3 scale and 23° tilt. The shell then starts again
        // from the lens centre at 0.42 to 0.45, larger than the body so it encloses it.
        pose.pushPose();
        pose.scale(0.3F, 0.3F, 0.3F);
        pose.mulPose(Axis.YP.rotationDegrees(turn));
        pose.mulPose(Axis.XP.rotationDegrees(23.0F));
        collector.submitCustomGeometry(pose, EnergyFx.opaque(SPHERE),
                (p, vc) -> EnergyFx.mesh(p, vc, sphere, 0, 0, body, EnergyFx.FULL_BRIGHT, true));
        pose.popPose();
        float size = 0.42F + 0.03F * state.pulse;
        pose.scale(size, size, size);
        pose.mulPose(Axis.YN.rotationDegrees(turn * 0.6F));
        collector.submitCustomGeometry(pose, EnergyFx.glow(SPHERE),
                (p, vc) -> EnergyFx.mesh(p, vc, sphere, 0, 0, shell, EnergyFx.FULL_BRIGHT, true));
        pose.popPose();
    }

    /**
     * Inflating only on Y gives a box three blocks tall and one block wide.
     */
    public AABB getRenderBoundingBox(BlockEntity blockEntity) {
        // The lens sits a block above or below the pylon.
        return new AABB(blockEntity.getBlockPos()).inflate(0.0, 1.0, 0.0);
    }

    public static final class State extends BlockEntityRenderState {
        /** +1 lens above, -1 below, 0 none. */
        int lens;
        boolean output;
        boolean linked;
        /**
         * Both colours start as the input colour until extraction sets them.
         */
        int bodyRgb = INPUT;
        int shellRgb = INPUT;
        float time;
        float pulse;
    }
}
