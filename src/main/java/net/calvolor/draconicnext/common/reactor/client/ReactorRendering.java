package net.calvolor.draconicnext.common.reactor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.obj.ObjModel;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.GuiMesh;

/**
 * Constants, formulae and geometry builders for rendering the reactor in the world and in the GUI
 * preview. Nothing here draws by itself; callers supply the buffer or collector.
 */
public final class ReactorRendering {
    /** Location of the core OBJ model. */
    public static final Identifier CORE_MESH =
            DraconicNext.id("models/obj/block/obj_models/reactor_core.obj");
    /** A plain white texture. */
    public static final Identifier WHITE_TEXTURE = DraconicNext.id("textures/models/white.png");
    /** Translucent render type over the white texture, used for the haze. */
    public static final RenderType HAZE = DERenderTypes.translucentBeam(WHITE_TEXTURE);

    // fallback textured render types for the core, shield and beams
    static final RenderType CORE_FALLBACK = RenderTypes.beaconBeam(
            DraconicNext.id("textures/models/reactor_core.png"), false);
    static final RenderType SHIELD_FALLBACK = DERenderTypes.translucentBeam(
            DraconicNext.id("textures/models/reactor_shield.png"));
    static final RenderType BEAM_FALLBACK = DERenderTypes.additive(
            DraconicNext.id("textures/particle/reactor_beam.png"));
    static final RenderType ENERGY_BEAM_FALLBACK = DERenderTypes.additive(
            DraconicNext.id("textures/particle/reactor_energy_beam.png"));

    /** Animation periods of the core, shield, beams and explosion. */
    static final double CORE_PERIOD = 100.0D;
    static final double SHIELD_PERIOD = 1500.0D;
    static final double BEAM_PERIOD = 20.0D;
    static final double EXPLOSION_PERIOD = 100.0D;

    /** Scale of the shield relative to the core. */
    public static final float SHIELD_SCALE = 1.2F;

    /** Sides around and segments along a shader beam. */
    private static final int BEAM_SIDES = 32;
    /**
     * A shader beam emits 10 × 32 quads, which is 1280 vertices.
     */
    private static final int BEAM_SEGMENTS = 10;

    private ReactorRendering() {
    }

    /** Core heat scaled down from the temperature, never negative. */
    public static float coreHeat(double temperatureK) {
        // For example, 5000 K gives 5.
        return (float) Math.max(0.0D, temperatureK / 1000.0D);
    }

    /** Core unrest: full when critical, otherwise the clamped stress scaled to at most 0.6. */
    public static float coreUnrest(double stress, boolean unstable) {
        // Stress 0.5 gives 0.3; stress above 1 gives 0.6.
        return unstable ? 1.0F : (float) Math.clamp(stress, 0.0D, 1.0D) * 0.6F;
    }

    /** Glow brightness rising with temperature up to 12000, reaching at most 1.3. */
    public static float heatGlow(double temperatureK) {
        // At 6000 K, t is 0.5 and the glow about 0.77. At 12000 K and above it stays 1.3.
        double t = Math.clamp(temperatureK / 12000.0D, 0.0D, 1.0D);
        return (float) (1.3D * Math.pow(t, 0.75D));
    }

    /** Shield power from the field strength, reduced as the shell state drops; a fixed low value once failed. */
    public static float shellPower(float effectiveField, float integrity, boolean unstable) {
        // The result is not clamped, and low integrity can push it below zero. For field 0.5 and
        // integrity 0.4 it is 0.15 + 0.3 - 0.6 = -0.15; full field and full integrity give 0.75.
        return unstable ? 0.05F : 0.15F + 0.6F * Mth.clamp(effectiveField, 0.0F, 1.0F) - (1.0F - integrity);
    }

    /** Opaque core colour, brightening with intensity. */
    public static int coreColour(float intensity) {
        float f = Mth.clamp(intensity, 0.0F, 1.0F);
        // v uses the unclamped intensity, while f only limits green and blue. Red saturates from
        // intensity 0.45. At 0.45 the colour is red 1, green 0.18 and blue about 0.068.
        float v = 0.55F + Math.max(0.0F, intensity);
        return ARGB.colorFromFloat(1.0F,
                Math.min(1.0F, v),
                Math.min(1.0F, v * v * 0.4F * f),
                Math.min(1.0F, v * v * v * 0.15F * f));
    }

    /** Warm glow colour whose alpha grows with intensity. */
    public static int coreGlowColour(float intensity) {
        // Alpha is 0 up to intensity 0.3 and reaches its 0.7 cap near 1.47. Intensity 1 gives
        // 0.42.
        return ARGB.colorFromFloat(Mth.clamp((intensity - 0.3F) * 0.6F, 0.0F, 0.7F),
                1.0F, 0.85F, 0.55F);
    }

    /** Shield colour and alpha for the given power. */
    public static int shieldColour(float power) {
        // b falls from 2.2 at power 0 to 1.2 at power 1/3 and stays there. For power 0.2, b is
        // 1.6, alpha 0.7, red 0.16, green 0.512, and blue clamps to 1. From power 1/3 up, the
        // alpha clamps to 0.85.
        float b = 2.2F - Math.min(1.0F, power * 3.0F);
        float blend = Math.max(b, 0.8F);
        // Red goes negative once power passes 0.25 and is then clamped to 0.
        float r = blend * (0.5F - power * 2.0F);
        float g = blend * blend * power;
        float bl = blend * blend * blend * power * 2.0F;
        return ARGB.colorFromFloat(Mth.clamp(2.3F - b, 0.15F, 0.85F),
                Mth.clamp(r, 0.0F, 1.0F),
                Mth.clamp(g, 0.0F, 1.0F),
                Mth.clamp(bl, 0.0F, 1.0F));
    }

    /** Emits the quads full-bright, optionally with reversed copies for the back faces. */
    public static void mesh(PoseStack.Pose pose, VertexConsumer consumer, List<ObjModel.Quad> quads,
            float uStagger, int colour, boolean backFaces) {
        // Front faces use the corners in the order a, d, c, b. The back-face copy uses a, b, c, d,
        // the opposite winding.
        for (ObjModel.Quad quad : quads) {
            vertex(pose, consumer, quad.a(), uStagger, colour);
            vertex(pose, consumer, quad.d(), uStagger, colour);
            vertex(pose, consumer, quad.c(), uStagger, colour);
            vertex(pose, consumer, quad.b(), uStagger, colour);
            if (backFaces) {
                vertex(pose, consumer, quad.a(), uStagger, colour);
                vertex(pose, consumer, quad.b(), uStagger, colour);
                vertex(pose, consumer, quad.c(), uStagger, colour);
                vertex(pose, consumer, quad.d(), uStagger, colour);
            }
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, ObjModel.Vertex vertex,
            float uStagger, int colour) {
        consumer.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
                .setColor(colour)
                .setUv(vertex.u() * uStagger, vertex.v())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(DEEffects.FULL_BRIGHT)
                .setNormal(pose, -vertex.nx(), -vertex.ny(), -vertex.nz());
    }

    /** Builds a UV sphere of diameter 1 with radial unit normals. */
    public static List<ObjModel.Quad> uvSphere(int sides, int layers) {
        // Zero sides or zero layers give an empty list.
        List<ObjModel.Quad> quads = new ArrayList<>(sides * layers);
        for (int layer = 0; layer < layers; layer++) {
            // At the poles two corners of each quad coincide, so the first and last rows are
            // degenerate quads.
            float v0 = (float) layer / layers;
            float v1 = (float) (layer + 1) / layers;
            for (int side = 0; side < sides; side++) {
                float u0 = (float) side / sides;
                // u reaches exactly 1 at the last side, so the seam repeats the first column's
                // positions with u = 1 instead of 0.
                float u1 = (float) (side + 1) / sides;
                quads.add(new ObjModel.Quad(sphereVertex(u0, v0), sphereVertex(u1, v0),
                        sphereVertex(u1, v1), sphereVertex(u0, v1)));
            }
        }
        // Returns an unmodifiable copy, so callers cannot add to the returned list.
        return List.copyOf(quads);
    }

    private static ObjModel.Vertex sphereVertex(float u, float v) {
        // v = 0 is the bottom pole (y = -0.5) and v = 1 the top. For u 0.25 and v 0.5 the position
        // is (-0.5, 0, 0) and the normal (-1, 0, 0). Positions are halved; normals stay unit
        // length.
        double phi = Math.PI * v;
        double theta = Math.PI * 2.0D * u;
        float y = (float) -Math.cos(phi);
        float ring = (float) Math.sin(phi);
        float x = (float) -Math.sin(theta) * ring;
        float z = (float) Math.cos(theta) * ring;
        return new ObjModel.Vertex(x * 0.5F, y * 0.5F, z * 0.5F, u, v, x, y, z);
    }

    /** Submits the mesh unless it is empty or fully transparent. */
    public static void submitMesh(PoseStack pose, SubmitNodeCollector collector, RenderType type,
            List<ObjModel.Quad> quads, float uStagger, int colour, boolean backFaces) {
        if (quads.isEmpty() || ARGB.alpha(colour) == 0) {
            return;
        }
        collector.submitCustomGeometry(pose, type,
                (fillPose, consumer) -> mesh(fillPose, consumer, quads, uStagger, colour, backFaces));
    }

    /** Submits the mesh for the shader in opaque white, with three shader parameters per vertex. */
    public static void submitShaderMesh(PoseStack pose, SubmitNodeCollector collector, RenderType type,
            List<ObjModel.Quad> quads, float time, float pupil, float flare, boolean backFaces) {
        // -1 has every bit set, which is opaque white.
        submitShaderMesh(pose, collector, type, quads, time, pupil, flare, -1, backFaces);
    }

    /**
     * Submits the mesh for the shader, with three shader parameters per vertex.
     *
     * @param colour the vertex colour, -1 for opaque white
     */
    public static void submitShaderMesh(PoseStack pose, SubmitNodeCollector collector, RenderType type,
            List<ObjModel.Quad> quads, float time, float pupil, float flare, int colour, boolean backFaces) {
        if (quads.isEmpty()) {
            return;
        }
        collector.submitCustomGeometry(pose, type, (fillPose, consumer) -> {
            for (ObjModel.Quad quad : quads) {
                shaderVertex(fillPose, consumer, quad.a(), time, pupil, flare, colour);
                shaderVertex(fillPose, consumer, quad.d(), time, pupil, flare, colour);
                shaderVertex(fillPose, consumer, quad.c(), time, pupil, flare, colour);
                shaderVertex(fillPose, consumer, quad.b(), time, pupil, flare, colour);
                if (backFaces) {
                    shaderVertex(fillPose, consumer, quad.a(), time, pupil, flare, colour);
                    shaderVertex(fillPose, consumer, quad.b(), time, pupil, flare, colour);
                    shaderVertex(fillPose, consumer, quad.c(), time, pupil, flare, colour);
                    shaderVertex(fillPose, consumer, quad.d(), time, pupil, flare, colour);
                }
            }
        });
    }

    private static void shaderVertex(PoseStack.Pose pose, VertexConsumer consumer, ObjModel.Vertex vertex,
            float time, float pupil, float flare, int colour) {
        // radial normals: the position direction, normalised here
        float length = Mth.sqrt(vertex.x() * vertex.x() + vertex.y() * vertex.y() + vertex.z() * vertex.z());
        // A vertex at the origin gets a zero normal instead of a division by zero.
        float d = length > 1.0E-6F ? 1.0F / length : 0.0F;
        DEShaders.params(consumer.addVertex(pose, vertex.x(), vertex.y(), vertex.z())
                .setColor(colour)
                .setUv(vertex.u(), vertex.v())
                .setNormal(pose, vertex.x() * d, vertex.y() * d, vertex.z() * d), time, pupil, flare);
    }

    /**
     * Adds the front-facing quads of a mesh, turned by the yaw around the vertical axis, to a GUI mesh.
     * The red channel carries how much each vertex faces the viewer.
     */
    public static void guiSphere(GuiMesh.Builder builder, List<ObjModel.Quad> quads,
            float centerX, float centerY, float radius, float yaw) {
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);
        // Meshes have diameter 1, so scaling by twice the radius gives the requested on-screen
        // radius.
        float diameter = radius * 2.0F;
        for (ObjModel.Quad quad : quads) {
            ObjModel.Vertex[] corners = new ObjModel.Vertex[] {quad.a(), quad.d(), quad.c(), quad.b()};
            float facing = 0.0F;
            for (ObjModel.Vertex corner : corners) {
                facing += -corner.x() * sin + corner.z() * cos;
            }
            // Facing sums the rotated depth of the four corners. Quads whose sum is zero or less
            // face away or are edge-on, and are skipped.
            if (facing <= 0.0F) {
                continue;
            }
            for (ObjModel.Vertex corner : corners) {
                float x = corner.x() * cos + corner.z() * sin;
                float z = -corner.x() * sin + corner.z() * cos;
                // Depth on a unit-diameter mesh tops out at 0.5, so doubling it maps the nearest
                // point to full red. Corners at depth 0 or behind get 0.
                float light = Mth.clamp(z * 2.0F, 0.0F, 1.0F);
                builder.vertex(centerX + x * diameter, centerY + corner.y() * diameter,
                        corner.u(), corner.v(),
                        ARGB.colorFromFloat(1.0F, light, 1.0F, 1.0F));
            }
        }
    }

    /**
     * Builds a tapered tube along the facing for the beam shader: red carries the position along the
     * beam, green the clamped core fade, and the normals follow the taper.
     */
    public static void shaderBeam(PoseStack.Pose pose, VertexConsumer consumer,
            float tailX, float tailY, float tailZ, Direction side,
            float widthBase, float widthTip, float length,
            float time, float rimPower, float startupGate, float clipFloor) {
        // This also keeps the taper division below away from a zero divisor.
        if (length <= 0.0F) {
            return;
        }
        // Clamped so the green channel stays in range.
        float clip = Mth.clamp(clipFloor, 0.0F, 1.0F);
        float[] u = perpendicular(side.getAxis(), true);
        float[] v = perpendicular(side.getAxis(), false);
        float ax = side.getStepX();
        float ay = side.getStepY();
        float az = side.getStepZ();
        float taper = (widthTip - widthBase) / length;
        // The normal is the radial direction tilted back along the axis by the taper. The radial
        // and axis vectors are unit and perpendicular, so its length is sqrt(1 + taper²), which
        // this factor cancels. For widthBase 0.5, widthTip 0.1 and length 4, taper is -0.1 and the
        // normal leans toward the tip.
        float invTilt = Mth.invSqrt(1.0F + taper * taper);
        float[] sin = new float[BEAM_SIDES + 1];
        float[] cos = new float[BEAM_SIDES + 1];
        for (int i = 0; i <= BEAM_SIDES; i++) {
            // The extra entry at BEAM_SIDES wraps to angle 0, so the closing column matches the
            // first exactly and leaves no seam gap.
            float angle = (i % BEAM_SIDES) * Mth.TWO_PI / BEAM_SIDES;
            sin[i] = Mth.sin(angle);
            cos[i] = Mth.cos(angle);
        }
        // Corner order per quad: this column at the near edge, this column at the far edge, the
        // next column at the far edge, the next column at the near edge.
        int[] ringOffset = new int[] {0, 0, 1, 1};
        int[] segOffset = new int[] {0, 1, 1, 0};
        for (int seg = 0; seg < BEAM_SEGMENTS; seg++) {
            for (int i = 0; i < BEAM_SIDES; i++) {
                for (int e = 0; e < 4; e++) {
                    int col = i + ringOffset[e];
                    // d runs from 0 at the tail to length at the tip. Red gets d / length, while V
                    // gets d in world units, not normalised.
                    float d = length * (seg + segOffset[e]) / BEAM_SEGMENTS;
                    float r = widthBase + taper * d;
                    float ux = sin[col] * u[0] + cos[col] * v[0];
                    float uy = sin[col] * u[1] + cos[col] * v[1];
                    float uz = sin[col] * u[2] + cos[col] * v[2];
                    consumer.addVertex(pose, tailX + ax * d + ux * r, tailY + ay * d + uy * r, tailZ + az * d + uz * r)
                            .setColor(ARGB.colorFromFloat(1.0F, d / length, clip, 0.0F))
                            .setUv(col / (float) BEAM_SIDES, d)
                            .setNormal(pose,
                                    (ux - ax * taper) * invTilt, (uy - ay * taper) * invTilt, (uz - az * taper) * invTilt);
                    DEShaders.params(consumer, time, rimPower, startupGate);
                }
            }
        }
    }

    /** Builds a double-sided textured tube with the colour premultiplied by the near and far alphas. */
    public static void textureBeam(PoseStack.Pose pose, VertexConsumer consumer,
            float tailX, float tailY, float tailZ, Direction side,
            float widthBase, float widthTip, float length,
            float uvBase, int colour, float nearAlpha, float farAlpha) {
        // The near colour goes on the base ring and the far colour on the tip ring.
        int nearColour = premultiplied(colour, nearAlpha);
        int farColour = premultiplied(colour, farAlpha);
        tube(tailX, tailY, tailZ, side, widthBase, widthTip, length,
                (prev, ring, col, u, v) -> {
                    // U divides by the 16 columns, so it spans 0 to 1 around the tube. V covers
                    // only 0.1 from uvBase, whatever the length.
                    float uNear = col / 16.0F;
                    float uFar = (col + 1) / 16.0F;
                    float vNear = uvBase + 0.1F;
                    float[][] corner = new float[][] {prev[col], ring[col], ring[col + 1], prev[col + 1]};
                    float[] cornerU = new float[] {uNear, uNear, uFar, uFar};
                    float[] cornerV = new float[] {uvBase, vNear, vNear, uvBase};
                    int[] cornerColour = new int[] {nearColour, farColour, farColour, nearColour};
                    for (int pass = 0; pass < 2; pass++) { // both windings, so the tube shows from either side
                        for (int e = 0; e < 4; e++) {
                            int idx = pass == 0 ? e : 3 - e;
                            consumer.addVertex(pose, corner[idx][0], corner[idx][1], corner[idx][2])
                                    .setColor(cornerColour[idx])
                                    .setUv(cornerU[idx], cornerV[idx])
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(DEEffects.FULL_BRIGHT)
                                    .setNormal(pose, 0.0F, 1.0F, 0.0F);
                        }
                    }
                });
    }

    /** The colour's channels scaled by the alpha, with full alpha in the ARGB slot. */
    private static int premultiplied(int colour, float alpha) {
        // Dimming is carried in the colour channels, and the alpha byte is always 0xFF. For red
        // 200 and alpha 0.5 the red channel becomes 100.
        alpha = Mth.clamp(alpha, 0.0F, 1.0F);
        return 0xFF000000
                | ((int) (ARGB.red(colour) * alpha)) << 16
                | ((int) (ARGB.green(colour) * alpha)) << 8
                | (int) (ARGB.blue(colour) * alpha);
    }

    private interface Segment {
        void emit(float[][] previousRing, float[][] ring, int col, float[] u, float[] v);
    }

    private static void tube(float tailX, float tailY, float tailZ, Direction side,
            float widthBase, float widthTip, float length, Segment segment) {
        float[] u = perpendicular(side.getAxis(), true);
        float[] v = perpendicular(side.getAxis(), false);
        float ax = side.getStepX() * length;
        float ay = side.getStepY() * length;
        float az = side.getStepZ() * length;
        // The textured tube uses half the shader beam's sides, 16 columns, and a single segment
        // from base to tip.
        int columns = BEAM_SIDES / 2;
        float[][] previousRing = new float[columns + 1][];
        float[][] ring = new float[columns + 1][];
        for (int i = 0; i <= columns; i++) {
            // As in shaderBeam, the last entry wraps to angle 0 so the tube closes exactly.
            float angle = (i % columns) * Mth.TWO_PI / columns;
            float sin = Mth.sin(angle);
            float cos = Mth.cos(angle);
            previousRing[i] = ring(tailX, tailY, tailZ, u, v, sin, cos, widthBase);
            ring[i] = ring(tailX + ax, tailY + ay, tailZ + az, u, v, sin, cos, widthTip);
        }
        for (int i = 0; i < columns; i++) {
            segment.emit(previousRing, ring, i, u, v);
        }
    }

    private static float[] ring(float cx, float cy, float cz, float[] u, float[] v,
            float sin, float cos, float radius) {
        return new float[] {
                cx + (sin * u[0] + cos * v[0]) * radius,
                cy + (sin * u[1] + cos * v[1]) * radius,
                cz + (sin * u[2] + cos * v[2]) * radius};
    }

    /** One of two unit vectors perpendicular to the axis. */
    private static float[] perpendicular(Direction.Axis axis, boolean first) {
        // Each pair is unit length and perpendicular to the axis and to each other, so rings built
        // from them are circles of the given radius.
        return switch (axis) {
            case X -> first ? new float[] {0, 1, 0} : new float[] {0, 0, 1};
            case Y -> first ? new float[] {1, 0, 0} : new float[] {0, 0, 1};
            case Z -> first ? new float[] {1, 0, 0} : new float[] {0, 1, 0};
        };
    }

}
