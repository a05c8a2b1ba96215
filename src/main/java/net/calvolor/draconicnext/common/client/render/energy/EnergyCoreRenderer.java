/*
 * Draws an energy core block entity in two passes. extractRenderState copies the controller phase,
 * the energy fill, timing, stabilizer offsets and the build guide into a State, and submit then
 * draws only from that State. A core that is not idle gets an inner shell, the stabilizer spheres
 * and beams, then an outer shell. Each shell is a shader-driven unit sphere when
 * ShaderSettings.useShaders() is on, or else a textured OBJ mesh. An idle core with its build
 * guide enabled instead gets ghost cubes for structure blocks that are missing or wrong.
 */
package net.calvolor.draconicnext.common.client.render.energy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.energy.EnergyCoreController;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.EnergyCoreBlockEntity;
import net.calvolor.draconicnext.common.block.EnergyCoreColour;
import net.calvolor.draconicnext.common.client.machine.EnergyCoreScreen;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the energy core: a rotating inner and outer shell, the stabilizers with their beams, and,
 * while the core is not formed, a guide of ghost blocks for the structure it still needs.
 */
public final class EnergyCoreRenderer implements BlockEntityRenderer<EnergyCoreBlockEntity, EnergyCoreRenderer.State> {
    /**
     * Divisor that turns a shell radius into a model scale; at 1.0 the scale equals the radius in
     * blocks.
     */
    private static final float MODEL_RADIUS = 1.0f;
    /**
     * At 20 ticks per second the shader clock wraps every 240 seconds.
     */
    private static final int CLOCK_TICKS = 4800;

    // One unit sphere shared by every core: a (LON+1) x (LAT+1) longitude/latitude grid.
    private static final int LON = 64;
    private static final int LAT = 32;
    /**
     * Holds 65 x 33 = 2145 points, indexed j * (LON + 1) + i. Column i = LON repeats the seam at i
     * = 0, so the U coordinate can reach exactly 1.0.
     */
    private static final float[][] UNIT_SPHERE = new float[(LON + 1) * (LAT + 1)][];

    static {
        // v is the polar angle from +Y (j = 0) to -Y (j = LAT), and u is the azimuth, so every i
        // in row 0 gives the same pole point (0, 1, 0).
        for (int j = 0; j <= LAT; j++) {
            for (int i = 0; i <= LON; i++) {
                double u = i * Math.PI * 2 / LON;
                double v = j * Math.PI / LAT;
                // Each point has unit length, so shaderVertex uses it as both position and normal.
                UNIT_SPHERE[j * (LON + 1) + i] = new float[]{
                        (float) (Math.sin(v) * Math.cos(u)), (float) Math.cos(v), (float) (Math.sin(v) * Math.sin(u))
                };
            }
        }
    }
    private static final Identifier CORE_BASE = EnergyFx.texture("models/energy_core_base");
    private static final Identifier CORE_OVERLAY = EnergyFx.texture("models/energy_core_overlay");
    private static final Identifier DRACONIUM = EnergyFx.texture("blocks/draconium_block");
    private static final Identifier AWAKENED = EnergyFx.texture("blocks/draconic_block");
    private static final Identifier REDSTONE = Identifier.withDefaultNamespace("textures/block/redstone_block.png");

    /**
     * Loaded once per renderer and reused by both fallback shells.
     */
    private final List<ObjModel.Quad> core =
            ObjModels.load(DraconicNext.id("models/obj/block/energy_core_model.obj"), false).quads();

    public EnergyCoreRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(EnergyCoreBlockEntity entity, State state, float partialTicks, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // Lets the default implementation fill the base render state before the core fields are
        // added.
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTicks, cameraPos, crumbling);

        EnergyCoreController controller = entity.controller();
        // Any phase but IDLE shows the core; an idle core can still show the build guide below.
        state.visible = controller.phase() != EnergyCoreController.Phase.IDLE;
        state.online = controller.active();
        state.tier = controller.tier();
        state.colour = entity.colour();
        state.large = controller.stabilizerRule().large();

        long capacity = entity.energy().limits().capacity();
        // Clamped to 1 and guarded against a zero capacity. For example, 250 of 1000 gives 0.25,
        // and an amount above capacity gives 1.
        state.fill = capacity <= 0 ? 0 : (float) Math.min(1.0, (double) entity.energy().amount() / capacity);

        // With no level the time counts from 0, so the animation stays still but valid.
        long gameTime = entity.getLevel() == null ? 0 : entity.getLevel().getGameTime();
        // Wrapped so the float keeps its precision in long-running worlds.
        state.time = gameTime % 2_000_000L + partialTicks;
        // The shader clock, in seconds, wrapping every CLOCK_TICKS ticks.
        state.clock = (gameTime % CLOCK_TICKS + partialTicks) / 20.0f;
        // Smoothstep of the forming progress.
        float t = (float) Math.clamp(
                controller.formingProgress() + (controller.phase() == EnergyCoreController.Phase.FORMING ? partialTicks / 40.0f : 0.0f), 0.0, 1.0);
        // Adding partialTicks / 40 only while FORMING interpolates within a tick. Smoothstep eases
        // both ends: t = 0.25 gives 0.15625, and t = 0.5 gives 0.5.
        state.growth = t * t * (3.0f - 2.0f * t);
        // A margin around the shell radius, never below a minimum size.
        state.radius = Math.max((float) controller.shellRadius() + 0.6f, 1.2f);
        // The spin speeds up with the fill.
        state.spin = 0.4f + 2.0f * state.fill;

        // Cleared on every extraction so entries from an earlier frame never carry over when a
        // State is filled again.
        state.stabilizers.clear();
        state.beams.clear();
        state.guide.clear();
        BlockPos pos = entity.getBlockPos();
        if (state.visible) {
            // Camera position relative to the core block's minimum corner, the same space as the
            // stabilizer and beam offsets.
            state.eye.set((float) (cameraPos.x - pos.getX()),
                    (float) (cameraPos.y - pos.getY()),
                    (float) (cameraPos.z - pos.getZ()));
            // Per the reads below, slot 0 of the returned array is the beam phase and slot 1 its
            // activity.
            float[] motion = EnergyCoreBeams.animate(entity, gameTime, partialTicks, state.fill, state.large);
            state.beamPhase = motion[0];
            state.beamActivity = motion[1];

            entity.stabilizers().keySet().forEach(stabilizer -> {
                int dx = stabilizer.getX() - pos.getX();
                int dy = stabilizer.getY() - pos.getY();
                int dz = stabilizer.getZ() - pos.getZ();
                // Uses the negated offset, so the direction points back at the core; a stabilizer
                // at dx = 5, dy = 0, dz = 0 gives WEST.
                Direction towardCore = Direction.getApproximateNearest(-dx, -dy, -dz);
                // The beam index is the list size before the add, so beams are numbered 0, 1, 2 in
                // iteration order.
                state.stabilizers.add(new Stabilizer(dx, dy, dz, towardCore));
                // 0.5 so each beam ends at the centre of its stabilizer's block.
                state.beams.add(new EnergyCoreBeams.Beam(dx + 0.5f, dy + 0.5f, dz + 0.5f, state.beams.size()));
            });
        } else if (entity.buildGuide() && entity.getLevel() != null) {
            // Ghost blocks for the missing parts of the structure. Only the layer chosen in the screen,
            // or else the blocks nearer than the camera, are shown; wrongly placed blocks always are.
            Level level = entity.getLevel();
            Vec3 coreCenter = Vec3.atCenterOf(pos);
            int focus = EnergyCoreScreen.layer;
            // Layer -1 means none is chosen, and the cut-off then follows the camera. With the
            // camera 10 blocks from the centre, blocks within 8.5 are shown; choosing layer 2
            // shows blocks within 2.5.
            double focusAt = focus != -1 ? focus + 0.5 : cameraPos.distanceTo(coreCenter) - 1.5;
            entity.structureBlocks().forEach((guidePos, wanted) -> {
                BlockState present = level.getBlockState(guidePos);
                // Wrong means some other non-air block occupies the spot; air only counts as
                // missing.
                boolean wrong = !present.isAir() && !present.is(wanted.getBlock());
                // Spots already holding the wanted block need no ghost.
                if (present.is(wanted.getBlock())) return;
                // The distance filter applies only to missing blocks, so wrong blocks pass at any
                // distance.
                if (Vec3.atCenterOf(guidePos).distanceTo(coreCenter) > focusAt && !wrong) return;
                // Redstone and draconic blocks get their own textures, and every other wanted
                // block shows as draconium.
                Identifier texture = wanted.is(Blocks.REDSTONE_BLOCK) ? REDSTONE
                        : wanted.is(DraconicNext.content().blocks.get("draconic_block").get()) ? AWAKENED : DRACONIUM;
                // Stored relative to the core so submit can translate from the core's origin.
                state.guide.add(new Guide(guidePos.getX() - pos.getX(), guidePos.getY() - pos.getY(), guidePos.getZ() - pos.getZ(), texture, wrong));
            });
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Drawn before the visibility check, because guide entries exist only when the core is not
        // visible.
        if (!state.guide.isEmpty()) submitGuide(state, pose, collector);
        if (!state.visible) return;
        // The shell never drops below 5% of the radius; a radius of 3 at growth 0.5 gives 1.5.
        float shell = state.radius * Math.max(0.05f, state.growth);
        // Slow breathing pulse for the fallback path without shaders.
        float pulse = 0.5f + 0.5f * (float) Math.sin(state.time / 23.0f);
        float fill = state.fill;
        // One colour from fill, tier and dye, used by both the fallback inner shell and the beams.
        int rgb = EnergyCoreColour.at(fill, state.tier, state.colour);
        float spin = state.time * state.spin;
        boolean shader = ShaderSettings.useShaders();
        // One opacity shared by the shader shells and the beams, so the awakening brightens as one.
        float appear = state.online ? 1.0f : 0.35f + 0.65f * state.growth;
        // A dyed core passes its tier negated, with the dye as the shader tint.
        int dye = state.colour;
        // A negative colour (the State default of -1) means undyed and gets a white tint. Either
        // way alpha is appear, so an offline core at growth 0 is drawn at 0.35.
        int shaderTint = dye < 0 ? EnergyFx.argb(appear, 1, 1, 1)
                : EnergyFx.argb(appear, (dye >> 16 & 255) / 255f, (dye >> 8 & 255) / 255f, (dye & 255) / 255f);
        // A dyed tier 3 core passes -3, and an undyed one passes 3.
        int gradient = dye < 0 ? state.tier : -state.tier;
        float now = state.clock;

        // Inner shell.
        pose.pushPose();
        // Shells are centred on the block, and the rotation below turns about that centre.
        pose.translate(0.5, 0.5, 0.5);
        // The inner and outer shells rotate against each other about different axes.
        pose.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(spin), new Vector3f(1, 3, 1).normalize()));
        // The inner shell sits at 92% of the outer one, leaving room for the stabilizer beams
        // between them.
        float sealed = shell * 0.92f / MODEL_RADIUS;
        pose.scale(sealed, sealed, sealed);
        if (shader) {
            collector.submitCustomGeometry(pose, DEShaders.ENERGY_CORE_TYPE, (p, vc) -> shaderSphere(p, vc, shaderTint, now, fill, gradient));
        } else {
            // Forces full alpha, since the cutout pass draws this shell as opaque.
            int sealedRgb = 0xFF000000 | rgb;
            // Brightness ranges over 150 to 240 at full fill as the pulse swings; at zero fill it
            // only reaches 177.
            int breath = EnergyFx.light(150 + 90 * pulse * (0.3f + 0.7f * fill));
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(CORE_BASE),
                    (p, vc) -> EnergyFx.mesh(p, vc, core, 0, 0, sealedRgb, breath, false));
        }
        // Restores the pose so the stabilizers are placed from the core's origin, not the shell's
        // scaled frame.
        pose.popPose();

        // Stabilizers and their beams, between the two shells.
        submitStabilizers(state, pose, collector);
        // The beams use the current, growing shell radius.
        EnergyCoreBeams.submit(pose, collector, state.beams, state.eye, state.large, shell, state.growth, rgb, appear, now,
                state.beamPhase, state.beamActivity);

        // Outer shell.
        pose.pushPose();
        // Starts again from the block centre in a fresh pose.
        pose.translate(0.5, 0.5, 0.5);
        // Slower than the inner shell, and the other way round.
        pose.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(-spin * 0.35f), new Vector3f(-1, 2, 0.5f).normalize()));
        // The outer shell uses the full grown radius.
        pose.scale(shell / MODEL_RADIUS, shell / MODEL_RADIUS, shell / MODEL_RADIUS);
        if (shader) {
            collector.submitCustomGeometry(pose, DEShaders.ENERGY_CORE_SHELL_TYPE, (p, vc) -> shaderSphere(p, vc, shaderTint, now, fill, gradient));
        } else {
            // Alpha pulses between 0.55 and 0.85.
            float shellAlpha = 0.55f + 0.3f * pulse;
            // Each dye channel is mixed 65% dye with 35% white, so 0 becomes 0.35 and 255 becomes
            // 1.0.
            int shellRgb = dye >= 0
                    ? EnergyFx.argb(shellAlpha, Math.min(1, (dye >> 16 & 255) / 255f * 0.65f + 0.35f),
                            Math.min(1, (dye >> 8 & 255) / 255f * 0.65f + 0.35f),
                            Math.min(1, (dye & 255) / 255f * 0.65f + 0.35f))
                    // Undyed: orange for tier 8, cyan for the rest.
                    : state.tier == 8 ? EnergyFx.argb(shellAlpha, 1.0f, 0.7f, 0.2f)
                            : EnergyFx.argb(shellAlpha, 0.25f, 0.85f, 1.0f);
            // Translucent, so the inner shell shows through.
            collector.submitCustomGeometry(pose, DERenderTypes.translucentEntity(CORE_OVERLAY),
                    (p, vc) -> EnergyFx.mesh(p, vc, core, 0, 0, shellRgb, EnergyFx.light(220), false));
        }
        pose.popPose();
    }

    /**
     * Emits LON * LAT = 2048 quads (8192 vertices), each wound (i, j), (i, j+1), (i+1, j+1), (i+1,
     * j).
     */
    private static void shaderSphere(PoseStack.Pose pose, VertexConsumer vc, int tint, float now, float fill, int gradient) {
        // One quad per cell of the unit sphere grid.
        for (int j = 0; j < LAT; j++) {
            for (int i = 0; i < LON; i++) {
                shaderVertex(pose, vc, i, j, tint, now, fill, gradient);
                shaderVertex(pose, vc, i, j + 1, tint, now, fill, gradient);
                shaderVertex(pose, vc, i + 1, j + 1, tint, now, fill, gradient);
                shaderVertex(pose, vc, i + 1, j, tint, now, fill, gradient);
            }
        }
    }

    private static void shaderVertex(PoseStack.Pose pose, VertexConsumer vc, int i, int j, int tint, float now, float fill, int gradient) {
        // i reaches LON and j reaches LAT here, which still fall inside the (LON+1) x (LAT+1)
        // table.
        float[] unit = UNIT_SPHERE[j * (LON + 1) + i];
        // UV spans 0 to 1 across the grid. Every vertex carries the clock, fill and gradient
        // through DEShaders.params, and its unit position doubles as its normal.
        DEShaders.params(vc.addVertex(pose, unit[0], unit[1], unit[2]).setColor(tint).setUv(i / (float) LON, j / (float) LAT), now, fill, gradient).setNormal(pose, unit[0], unit[1], unit[2]);
    }

    /**
     * Offset from the core block plus the face that points back toward the core.
     */
    record Stabilizer(int x, int y, int z, Direction towardCore) {
    }

    /**
     * invalid marks a spot taken by a wrong block, which is drawn differently.
     */
    record Guide(int x, int y, int z, Identifier texture, boolean invalid) {
    }

    private static final Identifier SPHERE = EnergyFx.texture("blocks/obj_textures/stabilizer_sphere");
    /**
     * Loaded per renderer and shared by both spheres of every stabilizer.
     */
    private final List<ObjModel.Quad> sphere =
            ObjModels.load(DraconicNext.id("models/obj/block/obj_models/stabilizer_sphere.obj"), false).quads();

    private void submitStabilizers(State state, PoseStack pose, SubmitNodeCollector collector) {
        // Under the large stabilizer rule no spheres are drawn here, though the beams still are.
        if (state.large) return;
        float spin = state.time;
        for (Stabilizer stabilizer : state.stabilizers) {
            pose.pushPose();
            // Centred on the stabilizer block, turned away from the core.
            pose.translate(stabilizer.x() + 0.5, stabilizer.y() + 0.5, stabilizer.z() + 0.5);
            // The reversed direction turns the model to face away from the core.
            pose.mulPose(stabilizer.towardCore().getOpposite().getRotation());
            pose.pushPose();
            // The inner sphere ends at 0.42 * 0.9 = 0.378 and the outer at 0.42 * 1.12 = 0.4704 of
            // a block.
            pose.scale(0.42f, 0.42f, 0.42f);
            // An opaque inner sphere and a larger glowing one, spinning opposite ways about Y.
            pose.pushPose();
            pose.scale(0.9f, 0.9f, 0.9f);
            // -1.4 degrees per tick about Y for the inner sphere, against +0.7 for the outer.
            pose.mulPose(Axis.YN.rotationDegrees(spin * 1.4f));
            collector.submitCustomGeometry(pose, EnergyFx.opaque(SPHERE),
                    (p, vc) -> EnergyFx.mesh(p, vc, sphere, 0, 0, 0xFFA24DFF, EnergyFx.FULL_BRIGHT, true));
            // Undoes only the inner sphere's scale and spin, so the outer sphere starts from the
            // 0.42 frame.
            pose.popPose();
            pose.mulPose(Axis.YP.rotationDegrees(spin * 0.7f));
            pose.scale(1.12f, 1.12f, 1.12f);
            // Same texture as the opaque sphere, but with alpha 0x58 in place of 0xFF.
            collector.submitCustomGeometry(pose, EnergyFx.glow(SPHERE),
                    (p, vc) -> EnergyFx.mesh(p, vc, sphere, 0, 0, 0x58A24DFF, EnergyFx.FULL_BRIGHT, true));
            // Two pops balance the two pushes made for this stabilizer.
            pose.popPose();
            pose.popPose();
        }
    }

    /**
     * Draws each guide entry as a cube, relative to a pose already at the core's origin.
     */
    private static void submitGuide(State state, PoseStack pose, SubmitNodeCollector collector) {
        // Slow pulse for wrongly placed blocks.
        float breathe = 0.35f + 0.25f * (float) Math.sin(state.time / 9.0);
        // Alpha swings between 0.1 and 0.6.
        int wrongTint = EnergyFx.argb(breathe, 1.0f, 0.25f, 0.2f);
        int ghostTint = 0xFFE6E6E6;
        for (Guide entry : state.guide) {
            // Ghosts are 0.7 of a block with an inset of 0.15 so they stay centred. Wrong blocks
            // get 1.04 with an inset of -0.02, so the cube encloses the block that is there.
            float size = entry.invalid() ? 1.04f : 0.7f;
            float inset = (1.0f - size) / 2.0f;
            pose.pushPose();
            pose.translate(entry.x() + inset, entry.y() + inset, entry.z() + inset);
            pose.scale(size, size, size);
            // Translucent so the pulsing alpha of wrong blocks shows, and cutout for ghosts at
            // full alpha.
            RenderType type = entry.invalid()
                    ? RenderTypes.entityTranslucent(entry.texture())
                    : RenderTypes.entityCutout(entry.texture());
            int tint = entry.invalid() ? wrongTint : ghostTint;
            collector.submitCustomGeometry(pose, type, (p, vc) -> cube(p, vc, tint));
            pose.popPose();
        }
    }

    /**
     * Builds a unit cube from six quads, taking each face's plane and normal from its Direction.
     */
    private static void cube(PoseStack.Pose pose, VertexConsumer vc, int tint) {
        float[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        // The same light on every face.
        int light = EnergyFx.light(210);
        for (Direction face : Direction.values()) {
            // Positive faces lie on coordinate 1 and negative ones on 0.
            float plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0f : 0.0f;
            Vector3f[] quad = new Vector3f[4];
            for (int i = 0; i < 4; i++) {
                float u = corners[i][0];
                float v = corners[i][1];
                // Places the two free coordinates u and v in the axes the face does not fix.
                quad[i] = switch (face.getAxis()) {
                    case Y -> new Vector3f(u, plane, v);
                    case X -> new Vector3f(plane, v, u);
                    case Z -> new Vector3f(u, v, plane);
                };
            }
            // Winding decides which side the quad faces, and it must match the face on every axis.
            Vector3f normal = new Vector3f(quad[1]).sub(quad[0]).cross(new Vector3f(quad[2]).sub(quad[1]));
            // Compares the corner-order normal with the face direction. UP gives (0, 1, 0), which
            // is kept; DOWN gets the same normal and so is reversed.
            boolean counterClockwise = normal.dot(face.getStepX(), face.getStepY(), face.getStepZ()) > 0;
            for (int i = 0; i < 4; i++) {
                // Reversing picks corners 3 to 0, and the UVs come from the same corner so the
                // texture stays aligned.
                int k = counterClockwise ? i : 3 - i;
                Vector3f vertex = quad[k];
                // V is flipped so row 0 of the texture meets the face's v = 1 edge.
                EnergyFx.vertex(pose, vc, vertex.x, vertex.y, vertex.z,
                        corners[k][0], 1.0f - corners[k][1], tint, light,
                        face.getStepX(), face.getStepY(), face.getStepZ());
            }
        }
    }

    /**
     * Keeps drawing when the core block is off screen, since the shells and structure reach well
     * beyond it.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Returns a view distance of 256 blocks.
     */
    public int getViewDistance() {
        return 256;
    }

    /**
     * Inflating the unit block box by 18 on each side gives a 37-block cube.
     */
    public AABB getRenderBoundingBox(BlockEntity blockEntity) {
        // Covers the whole structure around the core, not just the core's own block.
        return new AABB(blockEntity.getBlockPos()).inflate(18.0);
    }

    /**
     * Filled by extractRenderState and read by submit. The three lists are cleared at each
     * extraction.
     */
    public static final class State extends BlockEntityRenderState {
        boolean visible;
        boolean online;
        boolean large;
        int tier;
        /**
         * A negative value means undyed, and submit tests for exactly that.
         */
        int colour = -1;
        float fill;
        /**
         * Wrapped game time in ticks, which drives rotation and pulses.
         */
        float time;
        /**
         * Seconds wrapping every CLOCK_TICKS ticks, fed to the shaders and beams.
         */
        float clock;
        float growth;
        float radius;
        float spin;
        float beamPhase;
        float beamActivity;
        final Vector3f eye = new Vector3f();
        final List<Stabilizer> stabilizers = new ArrayList<>();
        final List<EnergyCoreBeams.Beam> beams = new ArrayList<>();
        // Ghost blocks showing the structure the core still needs, only while it is not formed.
        final List<Guide> guide = new ArrayList<>();
    }
}
