/*
 * Renders the guardian crystal entity. extractRenderState copies the time, fracture state, ward,
 * beam power and the beam offset into State. submit then tints the model by that state and draws
 * it through submitModel. When a target is set and the power is positive, it adds either a shader
 * ribbon or a textured tube, chosen by ShaderSettings.useShaders(). createLayer defines the part
 * tree that Parts bakes, and the GUI icon builds its own Parts from the same tree.
 */
package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.guardian.GuardianCrystal;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Renders the guardian's {@link GuardianCrystal}: a core cube encased in two
 * glass shells, a slowly turning ring of segments on a base, and the beam
 * linking it to its target block.
 */
public final class GuardianCrystalRenderer extends EntityRenderer<GuardianCrystal, GuardianCrystalRenderer.State> {
    /**
     * Package-visible so the GUI icon can bind the same texture.
     */
    static final Identifier TEXTURE = DraconicNext.id("textures/entity/guardian_crystal.png");
    private static final Identifier BEAM = Identifier.withDefaultNamespace("textures/entity/end_crystal/end_crystal_beam.png");
    /**
     * Every model part is submitted with this cutout type and the tint computed in submit.
     */
    private static final RenderType MODEL_TYPE = RenderTypes.entityCutout(TEXTURE);
    /**
     * Opaque ARGB colour passed to the shader ribbon.
     */
    private static final int LINK_COLOUR = 0xFF9933FF;
    /** The model's tumble axis. */
    private static final Vector3f TUMBLE_AXIS = new Vector3f(1f, 1f, 0.3f).normalize();

    /**
     * time is entity ticks plus partial ticks. beamOffset runs from the core, 1.4 above the
     * interpolated position, to the target's centre, and is null with no target.
     */
    public static final class State extends EntityRenderState {
        public float time;
        public boolean fractured;
        public float ward;
        public float beamPower;
        public @Nullable Vec3 beamOffset;
        /** Client seconds, wrapped at 120; animates the beam shader. */
        public float linkTime;
    }

    /** The crystal's named model parts, with any sub-part reachable as a child. */
    static final class Parts {
        /**
         * rings is ring_base_1, so drawing it also draws its ring_base_2 child and all eight
         * segments.
         */
        final ModelPart base, glass, cube, rings;

        Parts() {
            // Each Parts bakes its own root, so the icon and the renderer never share ModelPart
            // instances.
            ModelPart root = createLayer().bakeRoot();
            base = root.getChild("base");
            glass = root.getChild("glass");
            cube = root.getChild("cube");
            rings = root.getChild("ring_base_1");
        }
    }

    private final Parts parts;

    public GuardianCrystalRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.parts = new Parts();
        this.shadowRadius = 0.5f;
    }

    /**
     * The texture is 64×64. glass and cube are the same 8-unit box with different texture offsets.
     * ring_base_1 is a unit cube carrying four segments; ring_base_2 is its child turned 0.7853982
     * rad (π/4) about Y, so its segments fall between the first four, one every 45°.
     */
    static LayerDefinition createLayer() {
        var mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("base", CubeListBuilder.create()
                .texOffs(0, 16).addBox(-6f, 0f, -6f, 12f, 4f, 12f), PartPose.ZERO);
        root.addOrReplaceChild("glass", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4f, -4f, -4f, 8f, 8f, 8f), PartPose.ZERO);
        root.addOrReplaceChild("cube", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-4f, -4f, -4f, 8f, 8f, 8f), PartPose.ZERO);

        var ring1 = root.addOrReplaceChild("ring_base_1", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.5f, -0.5f, -0.5f, 1f, 1f, 1f), PartPose.ZERO);
        segments(ring1, 0, 32, "");
        var ring2 = ring1.addOrReplaceChild("ring_base_2", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.5f, -0.5f, -0.5f, 1f, 1f, 1f),
                PartPose.rotation(0f, 0.7853982f, 0f));
        segments(ring2, 0, 38, "_1");
        return LayerDefinition.create(mesh, 64, 64);
    }

    /** The four segments of one ring. */
    private static void segments(PartDefinition ring, int u, int v, String suffix) {
        // Each segment is a 2×2×4 box, 10 units out. Those on ±X keep their long axis along Z, and
        // those on ±Z are turned a quarter about Y, so all four lie tangent to the ring. Texture u
        // steps by 0, 24, 12 and 36.
        float quarter = Mth.HALF_PI;
        ring.addOrReplaceChild("segment1" + suffix, CubeListBuilder.create()
                .texOffs(u, v).addBox(-1f, -1f, -2f, 2f, 2f, 4f), PartPose.offset(10f, 0f, 0f));
        ring.addOrReplaceChild("segment2" + suffix, CubeListBuilder.create()
                .texOffs(u + 24, v).addBox(-1f, -1f, -2f, 2f, 2f, 4f), PartPose.offset(-10f, 0f, 0f));
        ring.addOrReplaceChild("segment3" + suffix, CubeListBuilder.create()
                .texOffs(u + 12, v).addBox(-1f, -1f, -2f, 2f, 2f, 4f),
                PartPose.offsetAndRotation(0f, 0f, -10f, 0f, quarter, 0f));
        ring.addOrReplaceChild("segment4" + suffix, CubeListBuilder.create()
                .texOffs(u + 36, v).addBox(-1f, -1f, -2f, 2f, 2f, 4f),
                PartPose.offsetAndRotation(0f, 0f, 10f, 0f, quarter, 0f));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(GuardianCrystal entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.time = entity.time + partialTicks;
        state.fractured = entity.fractured();
        state.ward = entity.wardFraction();
        state.beamPower = entity.beamPower();
        BlockPos target = entity.beamTarget();
        // The 1.4 lift matches the core height that submitLink and submitBeam use as the beam's
        // start.
        state.beamOffset = target == null ? null : Vec3.atCenterOf(target)
                .subtract(entity.getPosition(partialTicks).add(0.0, 1.4, 0.0));
        // Client ticks divided by 20 gives seconds, wrapped at CrystalLinkShaders.PERIOD so the
        // shader time stays bounded.
        state.linkTime = DEShaders
                .wrap((GuardianClient.clientTicks() + partialTicks) / 20.0, CrystalLinkShaders.PERIOD);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        int color = 0xFFFFFFFF;
        // A fractured crystal takes priority over a spent ward. flicker stays in [0,1], so gb runs
        // 90 to 210. For example, flicker 0.5 gives gb 150 and colour 0xFFFF9696.
        if (state.fractured) {
            // A broken crystal flickers in shades of red.
            float flicker = 0.5f + 0.5f * Mth.sin(state.time * 1.9f);
            int gb = (int) (90f + 120f * flicker);
            color = 0xFF000000 | 0xFF << 16 | gb << 8 | gb;
        } else if (state.ward <= 0f) {
            color = 0xFFFFA0A0; // ward spent: pale red
        }
        // submitModel leaves its scales, translations and rotations on the pose. The pop restores
        // entity space, where the beam code's 1.4 core offset applies.
        pose.pushPose();
        submitModel(parts, state.time, pose, collector, MODEL_TYPE, state.lightCoords, color);
        pose.popPose();

        // Nothing beam-related is drawn without a target or with zero or negative power.
        if (state.beamOffset != null && state.beamPower > 0f) {
            if (ShaderSettings.useShaders()) {
                submitLink(state, pose, collector, camera);
            } else {
                submitBeam(state, pose, collector);
            }
        }
        super.submit(state, pose, collector, camera);
    }

    /**
     * Draws the crystal model with the pose already oriented to the entity.
     */
    static void submitModel(Parts parts, float time, PoseStack pose, SubmitNodeCollector collector,
                            RenderType type, int light, int color) {
        // The caller must have pushed the pose, because this method leaves it transformed. breathe
        // ranges from 0.97 to 1.13, the ring tilt wobbles 8±6°, and the shells bob ±0.12 around
        // 0.85. The inner shell counter-tumbles to a net -1.1°·time, and the cube is a further 0.8
        // smaller and spins 3°·time about Y.
        pose.scale(2f, 2f, 2f);
        pose.translate(0f, -0.5f, 0f);
        collector.submitModelPart(parts.base, pose, type, light, OverlayTexture.NO_OVERLAY, null, color, null);

        // The rings turn, tilt and breathe above the base.
        pose.pushPose();
        float breathe = 1.05f + Mth.sin(time * 0.06f) * 0.08f;
        pose.translate(0f, 1.0f, 0f);
        pose.mulPose(Axis.YP.rotationDegrees(-time * 2.4f));
        pose.mulPose(Axis.XP.rotationDegrees(8f + Mth.sin(time * 0.04f) * 6f));
        pose.scale(breathe, breathe, breathe);
        collector.submitModelPart(parts.rings, pose, type, light, OverlayTexture.NO_OVERLAY, null, color, null);
        pose.popPose();

        // The icon's copy of this model has no bob; here the shells rise and fall with time.
        float bob = Mth.sin(time * 0.12f) * 0.12f;
        pose.translate(0f, 0.85f + bob, 0f);
        pose.mulPose(new Quaternionf().rotateAxis(time * 1.1f * Mth.DEG_TO_RAD, TUMBLE_AXIS));
        collector.submitModelPart(parts.glass, pose, type, light, OverlayTexture.NO_OVERLAY, null, color, null);
        pose.scale(0.82f, 0.82f, 0.82f);
        pose.mulPose(new Quaternionf().rotateAxis(-time * 2.2f * Mth.DEG_TO_RAD, TUMBLE_AXIS));
        collector.submitModelPart(parts.glass, pose, type, light, OverlayTexture.NO_OVERLAY, null, color, null);

        pose.scale(0.8f, 0.8f, 0.8f);
        pose.mulPose(Axis.YP.rotationDegrees(time * 3f));
        collector.submitModelPart(parts.cube, pose, type, light, OverlayTexture.NO_OVERLAY, null, color, null);
    }

    /** The shader link between the core and the beam target. */
    private static void submitLink(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // All ribbon points, the eye included, are relative to the entity, matching the pose's
        // origin.
        Vec3 core = new Vec3(0, 1.4, 0);
        Vec3 target = core.add(state.beamOffset);
        Vec3 eye = camera.pos.subtract(state.x, state.y, state.z);
        // An intact crystal draws from a target below it; otherwise the
        // ribbon runs outward from the core.
        boolean inflow = !state.fractured && state.beamOffset.y < 0;
        Vec3 from = inflow ? target : core;
        Vec3 to = inflow ? core : target;
        // Power is clamped to [0,1] for the ribbon, whereas submitBeam scales width by the raw
        // value.
        float power = Mth.clamp(state.beamPower, 0f, 1f);
        float time = state.linkTime;
        // The lambda captures locals, not state, so it does not read the render state object
        // later.
        collector.submitCustomGeometry(pose, CrystalLinkShaders.TYPE,
                (matrix, buffer) -> CrystalLinkShaders.ribbon(buffer, matrix, from, to, eye, LINK_COLOUR, time, power));
    }

    /**
     * The shaders-disabled fallback: a textured tube from the core to the
     * beam target.
     */
    private static void submitBeam(State state, PoseStack pose, SubmitNodeCollector collector) {
        var beam = state.beamOffset;
        float x = (float) beam.x;
        float y = (float) beam.y;
        float z = (float) beam.z;
        float xzDist = Mth.sqrt(x * x + z * z);
        float length = Mth.sqrt(x * x + y * y + z * z);
        // A near-zero offset returns early, so atan2 and the tube never see a degenerate
        // direction.
        if (length < 0.01f) return;
        float vStart = -state.time * 0.02f;
        // The texture repeats once every 24 blocks and scrolls by 0.02 per tick. A 12-block beam
        // at time 0 spans v from 0 to 0.5.
        float vEnd = (length / 24f) + vStart;
        // For example, power 0.5 gives a tube 0.225 wide.
        float width = 0.45f * state.beamPower;
        int start = GuardianRenderTypes.argb(0.75f, 0.1f, 1f, 1f);
        int end = GuardianRenderTypes.argb(1f, 0.35f, 0.9f, 1f);
        pose.pushPose();
        pose.translate(0f, 1.4f, 0f);
        // The yaw from atan2(z, x) and the pitch from atan2(xzDist, y), each offset by a quarter
        // turn, line the tube's length axis up with the offset vector.
        pose.mulPose(Axis.YP.rotation((float) -Math.atan2(z, x) - Mth.HALF_PI));
        pose.mulPose(Axis.XP.rotation((float) -Math.atan2(xzDist, y) - Mth.HALF_PI));
        collector.submitCustomGeometry(pose, RenderTypes.endCrystalBeam(BEAM),
                (matrix, buffer) -> GuardianRenderTypes.tube(buffer, matrix, width, length, vStart, vEnd, start, end));
        pose.popPose();
    }

    /**
     * Keep rendering while a beam target is set, so the beam stays visible
     * even when the crystal itself would be culled.
     */
    @Override
    public boolean shouldRender(GuardianCrystal entity, Frustum frustum,
                                double x, double y, double z) {
        // A set beam target bypasses the frustum test, so the crystal is drawn whenever it has
        // one.
        return super.shouldRender(entity, frustum, x, y, z) || entity.beamTarget() != null;
    }
}
