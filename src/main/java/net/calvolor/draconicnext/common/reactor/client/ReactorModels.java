/*
 * Builds the reactor's stabilizer core, focus ring and power injector as baked model parts when
 * the class loads, then submits them every frame under pose-stack transforms. The static fields
 * bake meshes from the layer-definition builders and look up named children. The public submit
 * methods rotate, translate and scale the pose, then reach the private part helper, which forwards
 * to SubmitNodeCollector.submitModelPart. A brightness value passes through the smooth-step ease
 * into glowLight and glowTint, so the rotors, emitter arms and injector elements brighten
 * together. Every pushPose here has a matching popPose, so callers get their pose stack back as it
 * was.
 */
package net.calvolor.draconicnext.common.reactor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.calvolor.draconicnext.common.DraconicNext;

import org.jspecify.annotations.Nullable;

/**
 * Model layouts and submit helpers for the reactor's custom-rendered
 * components: the stabilizer core, its focus ring and the power injector.
 *
 * <p>All animation is expressed as translations and rotations pushed onto the
 * pose stack before each part is submitted through {@link SubmitNodeCollector}.
 */
public final class ReactorModels {

    /**
     * Textures in the mod's namespace; the cutout render types below are built from them.
     */
    public static final Identifier STABILIZER_TEXTURE =
            DraconicNext.id("textures/models/reactor_stabilizer_core.png");
    public static final Identifier RING_TEXTURE =
            DraconicNext.id("textures/models/reactor_stabilizer_ring.png");
    public static final Identifier INJECTOR_TEXTURE =
            DraconicNext.id("textures/models/model_reactor_power_injector.png");

    /**
     * One entity-cutout render type per texture, shared by every submit of that model.
     */
    private static final RenderType STABILIZER = RenderTypes.entityCutout(STABILIZER_TEXTURE);
    private static final RenderType RING = RenderTypes.entityCutout(RING_TEXTURE);
    private static final RenderType INJECTOR = RenderTypes.entityCutout(INJECTOR_TEXTURE);

    /**
     * Float copy of pi, because PartPose angles are float radians.
     */
    private static final float PI = (float) Math.PI;

    /** Rotation axis per emitter arm. */
    private static final Axis[] EMITTER_AXES = {Axis.ZP, Axis.ZN, Axis.XP, Axis.XN};

    /** Left-hand blade angles of the inner and outer rotors, in radians about Z. */
    private static final float[] INNER_LEFT = {-3.1415927f, -2.893756f, 2.893756f, 3.6372662f, 2.645919f};
    /**
     * Angles near ±π put a copy of the blade on the opposite side of the axis: rotating the x
     * 4.5..5.5 box by -π about Z moves it to x -5.5..-4.5.
     */
    private static final float[] OUTER_LEFT = {-3.1415927f, -3.3213615f, -2.9618237f, -3.5011306f, -2.782055f,
            2.6022859f, 3.6808994f};

    /** Right-hand blade angles of the outer rotor, in radians about Z. */
    private static final float[] OUTER_RIGHT = {-0.17976892f, 0.17976892f, 0.35953784f, -0.35953784f, -0.53930676f,
            0.53930676f};

    /** Emitter pivots in model pixels, applied before each arm's rotation and scale. */
    private static final float[][] EMITTER_PIVOTS = {{7.10f, -0.30f, -2.25f},
            {-7.10f, -0.30f, 2.25f},
            {-2.25f, -0.30f, -7.10f},
            {2.25f, -0.30f, 7.10f}};

    /** Frame, hubs and both rotors with all their blades. */
    private static final ModelPart STABILIZER_ROOT = stabilizerCore(true).bakeRoot();
    /**
     * STABILIZER_ROOT calls stabilizerCore, which reads the blade-angle arrays. Static
     * initializers run in textual order, so those arrays must stay declared above it. The child
     * names looked up here must match the names added in stabilizerCore.
     */
    private static final ModelPart BASE_PLATE = STABILIZER_ROOT.getChild("base_plate");
    private static final ModelPart HUB_1 = STABILIZER_ROOT.getChild("hub1");
    private static final ModelPart HUB_2 = STABILIZER_ROOT.getChild("hub2");
    private static final ModelPart INNER_ROTOR = STABILIZER_ROOT.getChild("rotor1R");
    private static final ModelPart OUTER_ROTOR = STABILIZER_ROOT.getChild("rotor2R");

    /** Single rotors for item display. */
    private static final ModelPart INNER_ROTOR_ITEM = rotorItem(true).bakeRoot();
    /**
     * Unlike the animated rotors, these roots carry only right-hand blades, as built by rotorItem.
     */
    private static final ModelPart OUTER_ROTOR_ITEM = rotorItem(false).bakeRoot();

    /** The focus ring plus its emitter arms, each animated independently. */
    private static final ModelPart RING_ROOT = stabilizerRing().bakeRoot();
    /**
     * The "ring" child holds the twelve segments and four hinges as one static group.
     */
    private static final ModelPart RING_STATIC = RING_ROOT.getChild("ring");
    /**
     * Index order must match EMITTER_AXES and EMITTER_PIVOTS, because ring pairs all three by the
     * same index.
     */
    private static final ModelPart[] EMITTERS = {
            RING_ROOT.getChild("emitter1"), RING_ROOT.getChild("emitter2"),
            RING_ROOT.getChild("emitter3"), RING_ROOT.getChild("emitter4")};

    private static final ModelPart INJECTOR_ROOT = injector().bakeRoot();
    private static final ModelPart INJECTOR_FRAME = INJECTOR_ROOT.getChild("frame");
    /**
     * "element1" is the parent of element2 to element8, so submitting it draws all eight glowing
     * elements.
     */
    private static final ModelPart INJECTOR_ELEMENTS = INJECTOR_ROOT.getChild("element1");

    // ---------------------------------------------------------- animation rates

    // Multipliers applied to the stabilizer's rotation angle for the hubs and rotors.
    static final float HUB_RATE = 0.50f;
    /**
     * Worked example for a rotorAngle of 10°: the hubs turn 5° and -5°, the outer rotor -12.5° and
     * the inner rotor 17.5°. The sign difference makes the two rotors spin in opposite directions.
     */
    static final float OUTER_ROTOR_RATE = -1.250f;
    static final float INNER_ROTOR_RATE = 1.750f;

    /**
     * Holds only static state and helpers; no instances are made.
     */
    private ReactorModels() {
    }

    // ----------------------------------------------------------------- helpers

    private static void box(
            PartDefinition parent, String name,
            int u, int v, float x, float y, float z, float w, float h, float d,
            PartPose pose) {
        // addOrReplaceChild replaces any earlier child of the same name, so names under one parent
        // must be unique or an earlier box is lost.
        parent.addOrReplaceChild(name,
                CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, w, h, d), pose);
    }

    /**
     * Pose with only a Z rotation, in radians.
     */
    private static PartPose rotZ(float radians) {
        return PartPose.rotation(0.0f, 0.0f, radians);
    }

    /**
     * Pose with an offset and a yaw about Y; used to place the ring segments and hinges.
     */
    private static PartPose at(float x, float y, float z, float ry) {
        return PartPose.offsetAndRotation(x, y, z, 0.0f, ry, 0.0f);
    }

    // ---------------------------------------------------------------- vertices

    /**
     * The stabilizer frame, its two hubs and both rotors, each a separately
     * animated part. {@code animatable} adds the rotors' extra blades.
     */
    static LayerDefinition stabilizerCore(boolean animatable) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The frame boxes hang under base_plate, so submitting BASE_PLATE draws the whole static
        // frame.
        PartDefinition frame =
                root.addOrReplaceChild("base_plate", CubeListBuilder.create().texOffs(0, 18)
                                .addBox(-4.0f, -4.0f, 6.0f, 8.0f, 8.0f, 2.0f),
                        PartPose.ZERO);
        box(frame, "core_element2", 32, 20, -0.5f, -0.5f, -2.0f, 1, 1, 4, PartPose.ZERO);
        box(frame, "core_element1", 32, 14, -1.0f, -1.0f, 2.0f, 2, 2, 4, PartPose.ZERO);
        box(frame, "frame1", 12, 14, 6.0f, 6.0f, -8.0f, 2, 2, 16, PartPose.ZERO);
        box(frame, "frame2", 12, 14, -8.0f, 6.0f, -8.0f, 2, 2, 16, PartPose.ZERO);
        box(frame, "frame3", 12, 14, 6.0f, -8.0f, -8.0f, 2, 2, 16, PartPose.ZERO);
        box(frame, "frame4", 12, 14, -8.0f, -8.0f, -8.0f, 2, 2, 16, PartPose.ZERO);
        box(frame, "frame5", 14, 0, -6.0f, -8.0f, -8.0f, 12, 1, 1, PartPose.ZERO);
        box(frame, "frame6", 14, 0, -6.0f, 7.0f, -8.0f, 12, 1, 1, PartPose.ZERO);
        box(frame, "frame7", 14, 0, -6.0f, -8.0f, 7.0f, 12, 1, 1, PartPose.ZERO);
        box(frame, "frame8", 14, 0, -6.0f, 7.0f, 7.0f, 12, 1, 1, PartPose.ZERO);
        box(frame, "frame9", 0, 4, -8.0f, -6.0f, 7.0f, 1, 12, 1, PartPose.ZERO);
        box(frame, "frame10", 0, 4, -8.0f, -6.0f, -8.0f, 1, 12, 1, PartPose.ZERO);
        box(frame, "frame11", 0, 4, 7.0f, -6.0f, -8.0f, 1, 12, 1, PartPose.ZERO);
        box(frame, "frame12", 0, 4, 7.0f, -6.0f, 7.0f, 1, 12, 1, PartPose.ZERO);
        // The two spokes share a box and differ only by a ±45° turn about Z, so they cross on the
        // back face.
        box(frame, "back_spoke1", 52, 0, -0.5f, -9.5f, 6.95f, 1, 19, 1, rotZ(-PI / 4));
        box(frame, "back_spoke2", 52, 0, -0.5f, -9.5f, 6.95f, 1, 19, 1, rotZ(PI / 4));

        // Small depth offsets keep the hubs from z-fighting.
        box(root, "hub1", 0, 0, -3.0f, -0.5f, 4.0f, 6, 1, 1, PartPose.offset(0.0f, 0.0f, -0.02f));
        box(root, "hub2", 0, 2, -4.5f, -0.5f, 5.0f, 9, 1, 1, PartPose.offset(0.0f, 0.0f, -0.01f));

        // The rotor parts have zero pose, so their blades turn about the model origin. This
        // matches the Z rotation that spun applies at render time.
        PartDefinition inner =
                root.addOrReplaceChild("rotor1R", CubeListBuilder.create().texOffs(28, 2)
                        .addBox(3.0f, -0.5f, -6.0f, 1, 1, 11), PartPose.ZERO);
        PartDefinition outer =
                root.addOrReplaceChild("rotor2R", CubeListBuilder.create().texOffs(0, 4)
                        .addBox(4.5f, -0.5f, -7.0f, 1, 1, 13), PartPose.ZERO);

        // The baked root above passes true. With false, each rotor keeps only its base blade.
        if (animatable) {
            for (int i = 0; i < INNER_LEFT.length; i++) {
                // The index suffix keeps blade names unique under the same parent.
                box(inner, "rotor1L_" + i, 28, 2, 3, -0.5f, -6, 1, 1, 11,
                        rotZ(INNER_LEFT[i]));
            }
            innerRightBlades(inner);
            for (int i = 0; i < OUTER_LEFT.length; i++) {
                box(outer, "rotor2L_" + i, 0, 4, 4.5f, -0.5f, -7, 1, 1, 13,
                        rotZ(OUTER_LEFT[i]));
            }
            for (int i = 0; i < OUTER_RIGHT.length; i++) {
                // Suffixes start at 1, giving rotor2R_1 to rotor2R_6 beside the left-hand rotor2L_
                // names.
                box(outer, "rotor2R_" + (i + 1), 0, 4, 4.5f, -0.5f, -7, 1, 1, 13,
                        rotZ(OUTER_RIGHT[i]));
            }
        }

        // UV offsets above are laid out for a 64×32 texture.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** The four right-hand inner-rotor blades. */
    private static void innerRightBlades(PartDefinition inner) {
        box(inner, "rotor1R_1", 28, 2, 3, -0.5f, -6, 1, 1, 11, rotZ(-0.24783675f));
        box(inner, "rotor1R_2", 28, 2, 3, -0.5f, -6, 1, 1, 11, rotZ(0.24783675f));
        // The box starts one pixel further back (z -7) and the pose moves it forward by 1. A Z
        // rotation leaves z unchanged, so the blade spans z -6..5 like the others.
        box(inner, "rotor1R_3", 28, 2, 3, -0.5f, -7, 1, 1, 11,
                PartPose.offsetAndRotation(0, 0, 1, 0, 0, -0.4956735f));
        box(inner, "rotor1R_4", 28, 2, 3, -0.5f, -7, 1, 1, 11,
                PartPose.offsetAndRotation(0, 0, 1, 0, 0, 0.4956735f));
    }

    /** A single rotor with its right-hand blades, for item display. */
    private static LayerDefinition rotorItem(boolean inner) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Inner builds the base blade plus the four right blades. Outer uses only the first four
        // OUTER_RIGHT angles (±0.18 and ±0.36 rad), leaving out the ±0.54 pair.
        if (inner) {
            box(root, "rotor1R", 28, 2, 3, -0.5f, -6, 1, 1, 11, PartPose.ZERO);
            innerRightBlades(root);
        } else {
            box(root, "rotor2R", 0, 4, 4.5f, -0.5f, -7, 1, 1, 13, PartPose.ZERO);
            // Reads OUTER_RIGHT[0..3], so that array must keep at least four entries.
            for (int i = 0; i < 4; i++) {
                box(root, "rotor2R_" + (i + 1), 0, 4, 4.5f, -0.5f, -7, 1, 1, 13,
                        rotZ(OUTER_RIGHT[i]));
            }
        }
        // Same 64×32 texture layout as stabilizerCore, so the item rotors share
        // STABILIZER_TEXTURE.
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** The focus ring, its hinges and four emitter arms. */
    static LayerDefinition stabilizerRing() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Twelve segments placed around the ring.
        PartDefinition ring = root.addOrReplaceChild("ring", CubeListBuilder.create(), PartPose.ZERO);
        // Each segment is a 4-pixel bar turned in 30° steps of yaw. Twelve steps close the circle.
        // Segments with an x origin of -4 extend toward negative local x, so their pivot sits at
        // the far end of the bar.
        box(ring, "element1", 0, 0, 0, 0, 0, 4, 1, 1, at(-2.0f, 0.01f, 6.6f, 0.0f));
        box(ring, "element2", 0, 0, 0, 0, 0, 4, 1, 1, at(2.0f, 0.01f, -6.6f, PI));
        box(ring, "element3", 0, 0, 0, 0, 0, 4, 1, 1, at(6.6f, 0.00f, 2.0f, PI / 2));
        box(ring, "element4", 0, 0, 0, 0, 0, 4, 1, 1, at(-6.6f, 0.00f, -2.0f, -PI / 2));
        box(ring, "element5", 0, 0, 0, 0, 0, 4, 1, 1, at(-6.7f, 0.01f, 1.55f, -1.0471976f));
        box(ring, "element6", 0, 0, -4, 0, 0, 4, 1, 1, at(-1.55f, 0.02f, 6.7f, -0.5235988f));
        box(ring, "element7", 0, 0, 0, 0, 0, 4, 1, 1, at(-1.55f, 0.02f, -6.7f, -2.6179938f));
        box(ring, "element8", 0, 0, -4, 0, 0, 4, 1, 1, at(-6.7f, 0.01f, -1.55f, -2.0943952f));
        box(ring, "element9", 0, 0, 0, 0, 0, 4, 1, 1, at(6.7f, 0.01f, -1.55f, 2.0943952f));
        box(ring, "element10", 0, 0, -4, 0, 0, 4, 1, 1, at(1.55f, 0.02f, -6.7f, 2.6179938f));
        box(ring, "element11", 0, 0, -4, 0, 0, 4, 1, 1, at(6.7f, 0.01f, 1.55f, 1.0471976f));
        box(ring, "element12", 0, 0, 0, 0, 0, 4, 1, 1, at(1.55f, 0.02f, 6.7f, 0.5235988f));

        // Half-scale hinges holding the emitter arms.
        box(ring, "hinge1", 15, 0, 0, 0, 0, 1, 1, 7, at(-7.45f, -0.5f, -1.75f, 0.0f).withScale(0.5f));
        // withScale(0.5f) draws each hinge at half size around its offset.
        box(ring, "hinge2", 15, 0, 0, 0, 0, 1, 1, 7, at(6.95f, -0.5f, -1.75f, 0.0f).withScale(0.5f));
        box(ring, "hinge3", 15, 0, 0, 0, 0, 1, 1, 7, at(1.75f, -0.5f, -7.45f, -1.571669f).withScale(0.5f));
        box(ring, "hinge4", 15, 0, 0, 0, 0, 1, 1, 7, at(1.75f, -0.5f, 6.95f, -1.571669f).withScale(0.5f));

        // Turns each arm's 9-pixel z extent toward a different side. Arm i is later rotated about
        // EMITTER_AXES[i] at EMITTER_PIVOTS[i].
        float[] yaw = {0.0f, PI, PI / 2, -PI / 2};
        for (int i = 0; i < 4; i++) {
            box(root, "emitter" + (i + 1),
                    0, 2, -0.5f, -0.8f, 0, 3, 1, 9, PartPose.rotation(0.0f, yaw[i], 0.0f));
        }

        // The ring model uses a 32×16 texture layout.
        return LayerDefinition.create(mesh, 32, 16);
    }

    /**
     * The power injector: a static frame (supports, connectors and base plate)
     * and the glowing elements as a separate part.
     */
    static LayerDefinition injector() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // "frame" is an empty grouping part, so one submit draws both the handle and the base
        // plate.
        PartDefinition frame = root.addOrReplaceChild("frame", CubeListBuilder.create(), PartPose.ZERO);

        // The one-pixel upward offset on support1 carries over to all its child boxes. element1
        // uses the same offset so the elements stay aligned with the supports.
        PartDefinition handle =
                frame.addOrReplaceChild("support1", CubeListBuilder.create().texOffs(42, 23)
                        .addBox(-1.5f, 0.0f, 3.5f, 3.0f, 7.0f, 1.0f), PartPose.offset(0.0f, -1.0f, 0.0f));
        box(handle, "connector5", 4, 19, -3.5f, 3.5f, -0.5f, 1.0f, 1.0f, 1.0f, PartPose.ZERO);
        box(handle, "support4", 6, 21, 3.5f, 0.0f, -1.5f, 1.0f, 7.0f, 3.0f, PartPose.ZERO);
        box(handle, "support6", 2, 26, 4.5f, 3.0f, -0.5f, 1.0f, 4.0f, 1.0f, PartPose.ZERO);
        box(handle, "connector2", 8, 19, -4.5f, -1.0f, -0.5f, 2.0f, 1.0f, 1.0f, PartPose.ZERO);
        box(handle, "support7", 2, 26, -0.5f, 3.0f, -5.5f, 1.0f, 4.0f, 1.0f, PartPose.ZERO);
        box(handle, "connector8", 4, 19, -0.5f, 3.5f, 2.5f, 1.0f, 1.0f, 1.0f, PartPose.ZERO);
        box(handle, "connector7", 4, 19, -0.5f, 3.5f, -3.5f, 1.0f, 1.0f, 1.0f, PartPose.ZERO);
        box(handle, "support5", 2, 26, -5.5f, 3.0f, -0.5f, 1.0f, 4.0f, 1.0f, PartPose.ZERO);
        box(handle, "support8", 2, 26, -0.5f, 3.0f, 4.5f, 1.0f, 4.0f, 1.0f, PartPose.ZERO);
        box(handle, "connector4", 3, 21, -0.5f, -1.0f, -4.5f, 1.0f, 1.0f, 2.0f, PartPose.ZERO);
        box(handle, "connector6", 4, 19, 2.5f, 3.5f, -0.5f, 1.0f, 1.0f, 1.0f, PartPose.ZERO);
        box(handle, "support2", 42, 23, -1.5f, 0.0f, -4.5f, 3.0f, 7.0f, 1.0f, PartPose.ZERO);
        box(handle, "support3", 6, 21, -4.5f, 0.0f, -1.5f, 1.0f, 7.0f, 3.0f, PartPose.ZERO);
        box(handle, "connector3", 3, 21, -0.5f, -1.0f, 2.5f, 1.0f, 1.0f, 2.0f, PartPose.ZERO);
        box(handle, "connector1", 8, 19, 2.5f, -1.0f, -0.5f, 2.0f, 1.0f, 1.0f, PartPose.ZERO);

        // base_plate has no offset, so the plate and shape14 stay at the model's bottom.
        PartDefinition underPlate =
                frame.addOrReplaceChild("base_plate", CubeListBuilder.create().texOffs(0, 0)
                        .addBox(-8.0f, 7.0f, -8.0f, 16.0f, 1.0f, 16.0f), PartPose.ZERO);
        box(underPlate, "shape14", 0, 17, -7.0f, 6.0f, -7.0f, 14.0f, 1.0f, 14.0f, PartPose.ZERO);

        // The glowing elements, four short and four tall, one per side.
        PartDefinition fins =
                root.addOrReplaceChild("element1", CubeListBuilder.create().texOffs(0, 12)
                        .addBox(-1.0f, 2.5f, 2.0f, 2.0f, 3.0f, 1.0f), PartPose.offset(0.0f, -1.0f, 0.0f));
        // Quarter-turn yaws copy the short element onto the other three sides. element5 to
        // element8 do the same for the taller bar.
        box(fins, "element2", 0, 12, -1.0f, 2.5f, 2.0f, 2.0f, 3.0f, 1.0f, PartPose.rotation(0.0f, PI / 2, 0.0f));
        box(fins, "element3", 0, 12, -1.0f, 2.5f, 2.0f, 2.0f, 3.0f, 1.0f,
                PartPose.rotation(0.0f, -PI / 2, 0.0f));
        box(fins, "element4", 0, 12, -1.0f, 2.5f, 2.0f, 2.0f, 3.0f, 1.0f, PartPose.rotation(0.0f, PI, 0.0f));
        box(fins, "element5", 0, 1, -1.0f, -3.0f, 1.9f, 2.0f, 5.0f, 1.0f, PartPose.rotation(0.0f, PI / 2, 0.0f));
        box(fins, "element6", 0, 1, -1.0f, -3.0f, 1.9f, 2.0f, 5.0f, 1.0f,
                PartPose.rotation(0.0f, -PI / 2, 0.0f));
        box(fins, "element7", 0, 1, -1.0f, -3.0f, 1.9f, 2.0f, 5.0f, 1.0f, PartPose.ZERO);
        box(fins, "element8", 0, 1, -1.0f, -3.0f, 1.9f, 2.0f, 5.0f, 1.0f, PartPose.rotation(0.0f, PI, 0.0f));

        // 64×32 texture layout for the injector.
        return LayerDefinition.create(mesh, 64, 32);
    }

    // -------------------------------------------------------------- animation

    /** Raises both halves of a packed light value toward full brightness by the eased brightness. */
    static int glowLight(int light, float brightness) {
        // Packed light keeps block light in the low 16 bits and sky light in the high 16. Each
        // half moves toward 240 by t. Example: block 48 at brightness 0.5 (t = 0.5) gives 48 + 192
        // × 0.5 = 144. Brightness 0 returns the input; brightness 1 or above gives 240 for both
        // halves.
        float t = ease(brightness);
        int block = light & 0xFFFF;
        int sky = (light >>> 16) & 0xFFFF;
        block = Math.round(block + (240 - block) * t);
        sky = Math.round(sky + (240 - sky) * t);
        return block | (sky << 16);
    }

    /** Grey tint rising from {@code restLevel} to white with the eased brightness. */
    static int glowTint(float brightness, float restLevel) {
        // Example with restLevel 0.15: brightness 0 gives level 0.15 and grey (int) 38.25 = 38.
        // Brightness 1 gives 255, full white.
        float level = restLevel + (1.0f - restLevel) * ease(brightness);
        int grey = (int) (level * 255.0f);
        return ARGB.color(255, grey, grey, grey);
    }

    /** Clamped Hermite smooth-step. */
    private static float ease(float t) {
        // Out-of-range input is clamped first. Examples: t = 0.5 gives 0.25 × 2 = 0.5, and t =
        // 0.25 gives 0.0625 × 2.5 = 0.15625.
        t = Math.clamp(t, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /** Submits one part with the given light, overlay and tint. */
    private static void part(
            SubmitNodeCollector collector, ModelPart part, PoseStack pose,
            RenderType renderType, int light, int overlay, int tint,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // A tint of -1 is opaque white (0xFFFFFFFF) in ARGB, which leaves the texture colours
        // unchanged.
        collector.submitModelPart(part, pose, renderType, light, overlay, null, tint, crumbling);
    }

    /**
     * The stabilizer: static frame, counter-spinning hubs, glowing rotors and
     * the focus ring with its emitters.
     */
    public static void stabilizer(
            PoseStack pose, SubmitNodeCollector collector,
            float rotorAngle, float ringAngle, float brightness,
            int light, int overlay,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // Computed once and shared by both rotors, so they always glow alike.
        int glow = glowLight(light, brightness);
        int tint = glowTint(brightness, 0.15f);

        // The frame gets the raw light and a white tint, so it never glows.
        part(collector, BASE_PLATE, pose, STABILIZER, light, overlay, -1, crumbling);

        // Hubs render at normal light; the rotors glow with brightness.
        spun(collector, HUB_1, pose, rotorAngle * HUB_RATE, light, -1, overlay, crumbling);
        spun(collector, HUB_2, pose, -rotorAngle * HUB_RATE, light, -1, overlay, crumbling);
        spun(collector, OUTER_ROTOR, pose, rotorAngle * OUTER_ROTOR_RATE, glow, tint, overlay, crumbling);
        spun(collector, INNER_ROTOR, pose, rotorAngle * INNER_ROTOR_RATE, glow, tint, overlay, crumbling);

        // Stand the ring upright in front of the core, shrink it slightly and
        // turn it by the ring angle; the emitters open further as brightness rises.
        pose.pushPose();
        // The ring is built flat in the XZ plane. Turning 90° about X stands it upright. The
        // following translate then moves 0.58 blocks along the parent's negative Z.
        pose.mulPose(Axis.XP.rotationDegrees(90.0f));
        pose.translate(0.0f, -0.58f, 0.0f);
        pose.scale(0.95f, 0.95f, 0.95f);
        // The spin comes after the scale, about the ring's own axis, so ringAngle turns the ring
        // in its own plane.
        pose.mulPose(Axis.YP.rotationDegrees(ringAngle));
        // The emitter angle runs from -45° at brightness 0, through -55° at 0.5, to -65° at
        // brightness 1.
        ring(pose, collector, -45.0f - 20.0f * ease(brightness), brightness, light, overlay);
        pose.popPose();
    }

    /** Submits a stabilizer part rotated about Z by {@code angle} degrees. */
    private static void spun(
            SubmitNodeCollector collector, ModelPart part, PoseStack pose,
            float angle, int light, int tint, int overlay,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // The push/pop pair limits the rotation to this one part.
        pose.pushPose();
        pose.mulPose(Axis.ZP.rotationDegrees(angle));
        part(collector, part, pose, STABILIZER, light, overlay, tint, crumbling);
        pose.popPose();
    }

    /**
     * The static ring once, then each emitter arm at its pivot, rotated by
     * {@code emitterAngle} degrees and glowing with brightness.
     */
    public static void ring(
            PoseStack pose, SubmitNodeCollector collector,
            float emitterAngle, float brightness,
            int light, int overlay) {
        // The static ring takes the raw light and no tint. Only the emitters glow.
        part(collector, RING_STATIC, pose, RING, light, overlay, -1, null);

        int ringLight = glowLight(light, brightness);
        // The emitters rest at a darker grey than the rotors: at brightness 0 the tint is 0.10 ×
        // 255 = 25.
        int ringTint = glowTint(brightness, 0.10f);
        for (int i = 0; i < 4; i++) {
            pose.pushPose();
            // Pivots are in model pixels; dividing by 16 converts to blocks. For example 7.10
            // becomes 0.44375.
            pose.translate(EMITTER_PIVOTS[i][0] / 16.0f, EMITTER_PIVOTS[i][1] / 16.0f,
                    EMITTER_PIVOTS[i][2] / 16.0f);
            // The arm rotates about its pivot before being halved, so the scale does not shift the
            // pivot.
            pose.mulPose(EMITTER_AXES[i].rotationDegrees(emitterAngle));
            pose.scale(0.5f, 0.5f, 0.5f);
            part(collector, EMITTERS[i], pose, RING, ringLight, overlay, ringTint, null);
            pose.popPose();
        }
    }

    /**
     * The injector: the frame at normal light and the elements glowing with
     * brightness from a 0.4 rest tint.
     */
    public static void injector(
            PoseStack pose, SubmitNodeCollector collector,
            float brightness, int light, int overlay,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        pose.pushPose();
        // Both parts share this 90° X turn, so the frame and elements stay aligned.
        pose.mulPose(Axis.XP.rotationDegrees(90.0f));

        part(collector, INJECTOR_FRAME, pose, INJECTOR, light, overlay, -1, crumbling);
        // At brightness 0 the elements use grey 102 (0.4 × 255) and the raw light. They reach
        // white and full light as brightness nears 1.
        part(collector, INJECTOR_ELEMENTS, pose, INJECTOR,
                glowLight(light, brightness), overlay, glowTint(brightness, 0.4f), crumbling);

        pose.popPose();
    }

    // ------------------------------------------------------------ item display

    /**
     * Submits a named stabilizer part at rest for item display; unknown names
     * submit nothing.
     */
    public static void part(
            String name, PoseStack pose, SubmitNodeCollector collector,
            int light, int overlay) {
        // A switch on a String throws NullPointerException for a null name.
        switch (name) {
            // BASE_PLATE draws the whole static frame with its spokes, but no hubs or rotors.
            case "stabilizer_frame" ->
                    part(collector, BASE_PLATE, pose, STABILIZER, light, overlay, -1, null);
            case "inner_rotor" ->
                    part(collector, INNER_ROTOR_ITEM, pose, STABILIZER, light, overlay, -1, null);
            case "outer_rotor" ->
                    part(collector, OUTER_ROTOR_ITEM, pose, STABILIZER, light, overlay, -1, null);
            // A fixed pose for display: rotors and hubs are turned by set degrees, at the given
            // light, with no glow.
            case "rotor_assembly" -> {
                pose.pushPose();
                spun(collector, INNER_ROTOR, pose, 20.0f, light, -1, overlay, null);
                spun(collector, HUB_1, pose, 20.0f, light, -1, overlay, null);
                spun(collector, HUB_2, pose, -25.0f, light, -1, overlay, null);
                spun(collector, OUTER_ROTOR, pose, -25.0f, light, -1, overlay, null);
                pose.popPose();
            }
            // Brightness 1.0 draws the emitters at full glow and white tint, with the arms at
            // -40°.
            case "focus_ring" -> {
                pose.pushPose();
                pose.mulPose(Axis.ZP.rotationDegrees(90.0f));
                ring(pose, collector, -40.0f, 1.0f, light, overlay);
                pose.popPose();
            }
            // Unknown names fall through here and submit nothing.
            default -> { }
        }
    }
}
