package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EnderDragonRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.api.guardian.GuardianTimeline;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.obj.ObjModels;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.ShaderSettings;
import net.calvolor.draconicnext.common.guardian.DraconicGuardian;
import net.calvolor.draconicnext.common.guardian.GuardianCrystal;
import net.calvolor.draconicnext.common.guardian.phase.ChargeUpPhase;

import org.jspecify.annotations.Nullable;

/**
 * Client renderer for the Draconic Guardian. It pairs an {@link EnderDragonRenderState} with the
 * guardian body plus the custom layers: the shield, an additive dying glow, the eyes, a crystal
 * beam or arena searchlight, and the death disintegration ball.
 */
public final class DraconicGuardianRenderer extends EntityRenderer<DraconicGuardian, DraconicGuardianRenderer.State> {
    /**
     * Resolved against the mod namespace; EYES and BEAM below reuse vanilla dragon and crystal
     * textures.
     */
    private static final Identifier TEXTURE = DraconicNext.id("textures/entity/chaos_guardian.png");
    private static final Identifier EYES = Identifier.withDefaultNamespace("textures/entity/enderdragon/dragon_eyes.png");
    private static final Identifier BEAM = Identifier.withDefaultNamespace("textures/entity/end_crystal/end_crystal_beam.png");
    private static final Identifier WHITE = DraconicNext.id("textures/models/white.png");
    private static final Identifier SPHERE = DraconicNext.id("models/obj/uvsphere.obj");
    /**
     * Each tube is 16 sides by 24 segments: 384 quads, or 1536 vertices per submitTube call.
     */
    private static final int TUBE_SIDES = 16;
    private static final int TUBE_SEGMENTS = 24;

    public static final class State extends EnderDragonRenderState {
        public float shield;
        public boolean immune;
        public boolean dying;
        public float deathTicks;
        public float disintegration;
        public int entityId;
        public float tickTime;
        public float shieldTime;
        public @Nullable Vec3 crystalBeam;
        public @Nullable Vec3 arenaOrigin;
        /** Camera position relative to the guardian, for the tube fade. */
        public Vec3 cameraOffset = Vec3.ZERO;
        /** Effect clock (seconds, wrapped) driving the tether and siphon plasma. */
        public float tetherTime;
        /**
         * Charge-up fraction driving the guardian's visual siphon, or negative when no siphon is
         * active. Drives the arena-gate plasma and the shield recolour toward magenta.
         */
        public float siphonCharge = -1F;
        /** Pulse of the siphon, taken from the charge phase's animation state. */
        public float siphonPulse;
    }

    /** The shield tint a charging siphon blends toward. */
    private static final float[] SIPHON_SHIELD_TINT = {0.9F, 0.1F, 0.62F};

    /** Cylinder radius of the tether: a thin nerve, not a beam. */
    private static final float TETHER_CORE_RADIUS = 0.12F;
    /** Radius of the tether's atmospheric sheath. */
    private static final float TETHER_SHEATH_RADIUS = 0.5F;
    /** Cylinder radius of the arena gate's plasma column. */
    private static final float SIPHON_CORE_RADIUS = 0.45F;
    /** Radius of the arena gate's containment shell. */
    private static final float SIPHON_SHELL_RADIUS = 1.6F;
    /**
     * Wrap period in seconds for the tether and siphon clock, so it restarts every 600 s instead
     * of growing without bound.
     */
    private static final double TETHER_PERIOD = 600D;

    private final ChaosGuardianModel model;
    private final List<ObjModel.Quad> sphere;

    public DraconicGuardianRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5F;
        this.model = new ChaosGuardianModel(context.bakeLayer(ModelLayers.ENDER_DRAGON));
        this.sphere = ObjModels.load(SPHERE).quads();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DraconicGuardian entity, State state, float partialTickTime) {
        super.extractRenderState(entity, state, partialTickTime);

        // Flap time is interpolated here because the inherited dragon model animates its wings
        // from it.
        state.flapTime = Mth.lerp(partialTickTime, entity.oFlapTime, entity.flapTime);
        // The inherited dragon death time stays 0; the guardian's death is driven by deathTicks
        // instead.
        state.deathTime = 0F;
        state.hasRedOverlay = entity.hurtTime > 0;
        state.beamOffset = null; // we submit the searchlight ourselves
        state.isLandingOrTakingOff = false;
        state.isSitting = entity.phases().current().hovering();
        state.distanceToEgg = 0;
        state.partialTicks = partialTickTime;
        state.flightHistory.copyFrom(entity.flightHistory);

        state.shield = entity.shieldFraction();
        state.immune = entity.isImmune();
        state.dying = entity.isDeathSequence();
        // Zero means "not dying" to every later check. While dying, the partial tick is added, so
        // 40 ticks at partial 0.5 gives 40.5.
        state.deathTicks = entity.getDeathTicks() > 0 ? entity.getDeathTicks() + partialTickTime : 0F;
        // Fraction of the way from SUSPENSION_END to DISINTEGRATION_END, used for the dying glow.
        state.disintegration = state.deathTicks > 0F ? GuardianTimeline.progress(state.deathTicks, GuardianTimeline.SUSPENSION_END, GuardianTimeline.DISINTEGRATION_END) : 0F;
        state.entityId = entity.getId();
        state.tickTime = entity.tickCount + partialTickTime;
        // Client clock in seconds (ticks / 20), wrapped every 300 s.
        state.shieldTime = DEShaders.wrap((GuardianClient.clientTicks() + partialTickTime) / 20D, 300D);

        Vec3 position = entity.getPosition(partialTickTime);
        GuardianCrystal crystal = entity.linkedCrystal();
        // The crystal link is dropped as soon as the death sequence starts, even if the crystal
        // still exists.
        if (crystal != null && !crystal.isRemoved() && entity.getDeathTicks() <= 0) {
            // Follows the crystal's bob: ±0.25 blocks, repeating about every 42 ticks (2π / 0.15).
            float bob = Mth.sin(((float) crystal.time + partialTickTime) * 0.15F) * 0.25F;
            Vec3 target = new Vec3(crystal.getX(), crystal.getY() + 1.4D + bob, crystal.getZ());
            // Stored relative to the guardian's interpolated position, because submit draws in the
            // entity's local frame.
            state.crystalBeam = target.subtract(position);
        } else {
            state.crystalBeam = null;
        }

        BlockPos origin = entity.arenaOrigin();
        state.arenaOrigin = origin == null ? null : Vec3.atCenterOf(origin).subtract(position);

        // Same local frame as the tube vertices, so tubeVertex can measure the camera direction
        // directly.
        state.cameraOffset = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(position);
        state.tetherTime = DEShaders.wrap((GuardianClient.clientTicks() + partialTickTime) / 20D, TETHER_PERIOD);

        // Only a live, not yet charged charge-up phase drives the siphon.
        if (entity.phases().current() instanceof ChargeUpPhase charge
                && entity.getDeathTicks() <= 0 && !charge.isCharged()) {
            // Capped at 1, so the tint, swell and shader input never overshoot. siphonPulse is
            // read only while siphonCharge is 0 or more.
            state.siphonCharge = (float) Math.min(1D, charge.getChargeProgress());
            state.siphonPulse = charge.animState();
        } else {
            // -1 is the "no siphon" marker; siphonTint and submit test for it with < 0 and >= 0.
            state.siphonCharge = -1F;
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Yaw comes from the flight history 7 ticks back. Tilt is the height change between 5 and
        // 10 ticks back, at 10 degrees per block: a 2-block climb gives 20 degrees.
        float yaw = state.getHistoricalPos(7).yRot();
        float tilt = (float) (state.getHistoricalPos(5).y() - state.getHistoricalPos(10).y());
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(tilt * 10F));
        pose.translate(0F, 0F, 1F);

        // During the disintegration climax the body scales to nothing; the ball takes over.
        boolean gone = GuardianDeathRenderer.applyBodyTransform(state, pose);

        // Flips into the model's upside-down space; -1.501 lifts the body onto the entity's feet.
        pose.scale(-1F, -1F, 1F);
        pose.translate(0F, -1.501F, 0F);

        if (!gone) {
            int overlay = OverlayTexture.pack(0F, state.hasRedOverlay);
            collector.submitModel(model, state, pose, RenderTypes.entityCutoutNoCull(TEXTURE), state.lightCoords, overlay, state.outlineColor, null);

            // heat swings between 0.2 and 0.5 and is scaled by disintegration, so the glow starts
            // at zero.
            if (state.disintegration > 0F) {
                // The body glows a dying red as the energy leaves it.
                float heat = 0.35F + 0.15F * Mth.sin((state.deathTicks + state.ageInTicks) * 0.4F);
                collector.submitModel(model, state, pose, GuardianRenderTypes.additive(WHITE), DEEffects.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, GuardianRenderTypes.premultiplied(1F, 0.04F, 0.02F, heat * state.disintegration), null, 0, null);
            }

            if (!state.dying && (state.shield > 0F || state.immune)) {
                submitShield(state, pose, collector);
            }

            // The eyes go dark once the buildup stage of the death timeline ends.
            if (state.deathTicks < GuardianTimeline.BUILDUP_END) {
                collector.submitModel(model, state, pose, RenderTypes.eyes(EYES), DEEffects.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, null, 0, null);
            }
        }

        if (state.deathTicks > 0F) {
            pose.pushPose();
            // Translated before the ball layer and popped afterwards, so the shift stays local to
            // the ball.
            pose.translate(0F, 3F, 0F); // the ball replaces the body's mass, so it holds the centre
            GuardianDeathRenderer.submitLayer(state, pose, collector, sphere);
            pose.popPose();
        }

        // Popped before the shockwave and beams: their targets are world-aligned offsets and must
        // not inherit the body's yaw and tilt.
        pose.popPose();

        GuardianDeathRenderer.submitShockwave(state, pose, collector);

        // While the death beam is active it points at the arena origin; otherwise the
        // crystal link is drawn as a shader tether or a plain beam.
        if (GuardianTimeline.deathBeamAt(state.deathTicks)) {
            if (state.arenaOrigin != null) {
                // Intensity rises from 0.45 to 1.25 as the death timeline moves from SPIRAL_END to
                // SUSPENSION_END.
                float rumble = 0.45F + GuardianTimeline.progress(state.deathTicks, GuardianTimeline.SPIRAL_END, GuardianTimeline.SUSPENSION_END) * 0.8F;
                submitBeam(state, pose, collector, state.arenaOrigin, rumble, true);
            }
        } else if (state.crystalBeam != null && state.deathTicks <= 0F) {
            if (ShaderSettings.useShaders()) {
                submitTether(state, pose, collector, state.crystalBeam);
            } else {
                submitBeam(state, pose, collector, state.crystalBeam, 0.75F, false);
            }
        }

        // The siphon has no flat fallback, so nothing is drawn without shaders.
        if (state.siphonCharge >= 0F && state.arenaOrigin != null && state.deathTicks <= 0F
                && ShaderSettings.useShaders()) {
            submitSiphon(state, pose, collector);
        }

        super.submit(state, pose, collector, camera);
    }

    private void submitShield(State state, PoseStack pose, SubmitNodeCollector collector) {
        if (ShaderSettings.useShaders()) {
            // An immune guardian gets a fully opaque cyan shield; otherwise opacity follows the
            // shield fraction, up to 0.75.
            int base = state.immune ? GuardianRenderTypes.argb(0F, 1F, 1F, 1F)
                    : GuardianRenderTypes.argb(0.1F, 0.5F, 1F, 0.75F * state.shield);
            int color = siphonTint(state, base);
            collector.submitModel(model, state, pose, DEShaders.GUARDIAN_SHIELD_TYPE,
                    DEShaders.bits(1F), DEShaders.bits(state.shieldTime), color, null, 0, null);
        } else {
            // The flat fallback uses lower opacity (0.4 immune, at most 0.35 otherwise) and fixed
            // full-bright light.
            int base = state.immune ? GuardianRenderTypes.argb(0F, 1F, 1F, 0.4F)
                    : GuardianRenderTypes.argb(0.1F, 0.5F, 1F, 0.35F * state.shield);
            int color = siphonTint(state, base);
            collector.submitModel(model, state, pose, DEShaders.GUARDIAN_SHIELD_FLAT_TYPE, DEEffects.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, color, null, 0, null);
        }
    }

    /** Blends the shield colour toward the siphon tint as the siphon's charge grows. */
    private static int siphonTint(State state, int base) {
        if (state.siphonCharge < 0F) {
            return base;
        }
        // mix runs from 0.35 at charge 0 to 0.9 at charge 1. At charge 0.5, mix is 0.625 and a red
        // of 0.1 becomes 0.1 + 0.8 × 0.625 = 0.6.
        float mix = 0.35F + 0.55F * state.siphonCharge;
        float r = (base >> 16 & 0xFF) / 255F;
        float g = (base >> 8 & 0xFF) / 255F;
        float b = (base & 0xFF) / 255F;
        // Unsigned shift, so a high alpha byte is not sign-extended.
        float a = (base >>> 24) / 255F;
        float tr = SIPHON_SHIELD_TINT[0];
        float tg = SIPHON_SHIELD_TINT[1];
        float tb = SIPHON_SHIELD_TINT[2];
        // Opacity is raised to at least 0.35–0.75 with the charge, so even a faint shield reads
        // clearly while charging.
        return GuardianRenderTypes.argb(r + (tr - r) * mix, g + (tg - g) * mix,
                b + (tb - b) * mix, Math.max(a, 0.35F + 0.4F * state.siphonCharge));
    }

    private static void submitBeam(State state, PoseStack pose, SubmitNodeCollector collector, Vec3 target,
            float intensity, boolean searchlight) {
        float dx = (float) target.x;
        float dy = (float) target.y;
        float dz = (float) target.z;
        float horizontal = Mth.sqrt(dx * dx + dz * dz);
        float length = Mth.sqrt(dx * dx + dy * dy + dz * dz);
        // Skips a near-zero beam, whose direction angles would be meaningless.
        if (length < 0.01F) {
            return;
        }
        // Scrolling V makes the beam texture stream along its length.
        float v0 = -state.tickTime * (searchlight ? 0.08F : 0.015F);
        // V spans length / 24, so the texture repeats once every 24 blocks.
        float v1 = length / 24F + v0;
        // Pure red for the searchlight; dark crimson to pink for the crystal beam.
        int innerColor = searchlight ? 0xFFFF0000 : 0xFF200010;
        int outerColor = searchlight ? GuardianRenderTypes.argb(1F, 0.05F, 0F, 1F) : 0xFFFF1A40;

        pose.pushPose();
        pose.translate(0F, 2F, 0F); // the crystal / eye is at the guardian's midriff, not its feet
        // These two rotations point the tube's length axis from the midriff toward the target
        // offset.
        pose.mulPose(Axis.YP.rotation((float) -Math.atan2(dz, dx) - (float) (Math.PI / 2D)));
        pose.mulPose(Axis.XP.rotation((float) -Math.atan2(horizontal, dy) - (float) (Math.PI / 2D)));
        collector.submitCustomGeometry(pose, GuardianRenderTypes.additive(BEAM),
                (beamPose, buffer) -> GuardianRenderTypes.tube(buffer, beamPose, intensity, length, v0, v1, innerColor, outerColor));
        pose.popPose();
    }

    private static void submitTether(State state, PoseStack pose, SubmitNodeCollector collector, Vec3 target) {
        // The tether ends at the guardian's midriff, like the beams, not its feet.
        Vec3 eyes = new Vec3(0D, 2D, 0D);
        // The thin core is drawn as layer 0 and the sheath as layer 1. The tether passes a fixed
        // charge of 1 and a pulse of 0.
        submitTube(pose, collector, DEShaders.CHAOS_TETHER_TYPE, target, eyes, state.cameraOffset,
                TETHER_CORE_RADIUS, 0, state.tetherTime, 1F, 0F);
        submitTube(pose, collector, DEShaders.CHAOS_TETHER_TYPE, target, eyes, state.cameraOffset,
                TETHER_SHEATH_RADIUS, 1, state.tetherTime, 1F, 0F);
    }

    /**
     * The arena gate's discharge: the same twin tube as the tether, thicker, planted at the gate
     * and swelling with the siphon's charge.
     */
    private static void submitSiphon(State state, PoseStack pose, SubmitNodeCollector collector) {
        Vec3 eyes = new Vec3(0D, 2D, 0D);
        // Radii scale from 0.75× at no charge to 1.25× at full charge.
        float swell = 0.75F + 0.5F * state.siphonCharge;
        // arenaOrigin is non-null here because submit checks it before calling.
        submitTube(pose, collector, DEShaders.CHAOS_SIPHON_TYPE, state.arenaOrigin, eyes,
                state.cameraOffset, SIPHON_CORE_RADIUS * swell, 0, state.tetherTime,
                state.siphonCharge, state.siphonPulse);
        submitTube(pose, collector, DEShaders.CHAOS_SIPHON_TYPE, state.arenaOrigin, eyes,
                state.cameraOffset, SIPHON_SHELL_RADIUS * swell, 1, state.tetherTime,
                state.siphonCharge, state.siphonPulse);
    }

    /**
     * One plasma tube between two points in the guardian's local space, as a shader geometry
     * callback. UV carries the position around the tube ({@code u}) and the distance along it
     * ({@code v}); the vertex colour carries the pulse (red), how much the surface faces the
     * camera (green) and the layer (blue).
     */
    private static void submitTube(PoseStack pose, SubmitNodeCollector collector, RenderType type,
            Vec3 start, Vec3 end, Vec3 cameraOffset, float radius, int layer,
            float time, float charge, float pulse) {
        // The tube runs from start to end, so V grows from the target toward the guardian.
        Vec3 axis = end.subtract(start);
        double length = axis.length();
        if (length < 0.01D) {
            return;
        }

        Vec3 a = axis.scale(1D / length);
        // The seed vector switches to X when the axis is within about 18° of vertical, keeping the
        // cross product away from zero.
        Vec3 seed = Math.abs(a.y) > 0.95D ? new Vec3(1D, 0D, 0D) : new Vec3(0D, 1D, 0D);
        // u and v form an orthonormal basis perpendicular to the axis; the ring is built from
        // them.
        Vec3 u = a.cross(seed).normalize();
        Vec3 v = a.cross(u);
        float len = (float) length;
        // The pulse is clamped to 0..1 before being packed into the red byte.
        int colR = Math.round(Math.max(0F, Math.min(1F, pulse)) * 255F);
        int colB = layer == 0 ? 0 : 255;

        collector.submitCustomGeometry(pose, type, (traced, buffer) -> {
            // Ring directions around the axis, shared by every segment.
            Vec3[] ring = new Vec3[TUBE_SIDES + 1];
            for (int j = 0; j <= TUBE_SIDES; j++) {
                double theta = Math.PI * 2D * j / TUBE_SIDES;
                ring[j] = u.scale(Math.cos(theta)).add(v.scale(Math.sin(theta)));
            }

            for (int i = 0; i < TUBE_SEGMENTS; i++) {
                double d0 = length * i / TUBE_SEGMENTS;
                double d1 = length * (i + 1) / TUBE_SEGMENTS;
                Vec3 c0 = start.add(a.scale(d0));
                Vec3 c1 = start.add(a.scale(d1));
                // V is measured in blocks along the tube, not 0..1; the total length is passed to
                // the shader separately.
                float v0 = (float) d0;
                float v1 = (float) d1;
                for (int j = 0; j < TUBE_SIDES; j++) {
                    float u0 = j / (float) TUBE_SIDES;
                    float u1 = (j + 1) / (float) TUBE_SIDES;
                    // Vertices go c0, c1, c1, c0 around one side strip, forming one quad per side
                    // per segment.
                    tubeVertex(buffer, traced, c0, ring[j], radius, cameraOffset, u0, v0, time, len, charge, colR, colB);
                    tubeVertex(buffer, traced, c1, ring[j], radius, cameraOffset, u0, v1, time, len, charge, colR, colB);
                    tubeVertex(buffer, traced, c1, ring[j + 1], radius, cameraOffset, u1, v1, time, len, charge, colR, colB);
                    tubeVertex(buffer, traced, c0, ring[j + 1], radius, cameraOffset, u1, v0, time, len, charge, colR, colB);
                }
            }
        });
    }

    private static void tubeVertex(VertexConsumer buffer, PoseStack.Pose pose, Vec3 centre, Vec3 normal,
            float radius, Vec3 cameraOffset, float u, float v, float time, float length, float charge, int colR, int colB) {
        Vec3 position = centre.add(normal.scale(radius));
        Vec3 toCamera = cameraOffset.subtract(position);
        double distance = toCamera.length();
        // facing is the cosine between the surface normal and the camera direction, from -1 to 1.
        // A camera sitting on the vertex counts as fully facing.
        double facing = distance < 1.0E-4D ? 1D : normal.dot(toCamera) / distance;
        // Maps facing -1..1 onto 0..255; edge-on (0) gives 128.
        int colG = (int) Math.round((0.5D + 0.5D * facing) * 255D);
        int color = 0xFF000000 | colR << 16 | colG << 8 | colB;
        DEShaders.params(buffer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(color).setUv(u, v), time, length, charge);
    }

    @Override
    protected boolean affectedByCulling(DraconicGuardian entity) {
        // Submitted geometry can span the whole arena from a body parked in a corner.
        return false;
    }
}
