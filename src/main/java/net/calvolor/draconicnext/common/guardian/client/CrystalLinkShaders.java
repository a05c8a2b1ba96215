/*
 * Defines the pipeline and render type for the crystal link beam and builds the beam's quad
 * geometry. register has to put PIPELINE into the registrar. ribbon splits the beam into segments
 * and, at each point, asks side for a half-width vector facing the eye. It then writes four
 * vertices per segment through vertex, which attaches time, beam length and power as extra shader
 * parameters.
 */
package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.mixin.client.RenderTypeInvoker;

/**
 * Pipeline, render type and geometry for the crystal link beam: camera-facing ribbons drawn with
 * the {@code crystal_link} fragment shader.
 */
public final class CrystalLinkShaders {

    /**
     * Depth writes are off, so the beam does not hide what is drawn after it. Culling is off, so
     * both faces show. Blending uses premultiplied alpha.
     */
    public static final RenderPipeline PIPELINE =
            DEShaders.withFog(
                            RenderPipeline.builder()
                                    .withLocation(DraconicNext.id("pipeline/crystal_link"))
                                    .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                                    .withVertexShader(DraconicNext.id("core/de_fx"))
                                    .withFragmentShader(DraconicNext.id("core/crystal_link"))
                                    .withVertexBinding(0, DEShaders.FX3)
                                    .withShaderDefine("DE_PARAM2")
                                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                                    .withColorTargetState(
                                            new ColorTargetState(
                                                    BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
                                    .withDepthStencilState(
                                            new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                                    .withCull(false))
                    .build();

    /**
     * The type sorts its quads on upload and is placed after terrain through DERenderTypes.
     */
    public static final RenderType TYPE =
            DERenderTypes.afterTerrain(
                    RenderTypeInvoker.draconicnext$create(
                            "draconicnext:crystal_link",
                            RenderSetup.builder(PIPELINE).sortOnUpload().createRenderSetup()));

    public static final double PERIOD = 120.0;

    private CrystalLinkShaders() {}

    static void register(ClientRegistrar registrar) {
        registrar.renderPipeline(PIPELINE);
    }

    private static final float HALF_WIDTH = 0.3f;
    private static final double SEGMENT = 3.0;

    /**
     * Emits a camera-facing ribbon from {@code from} to {@code to}, split into segments of at most
     * 3 blocks. {@code u} runs across the beam and {@code v} along it, in blocks; time, beam length
     * and power are passed to the shader as extra parameters. Higher power widens the ribbon.
     */
    static void ribbon(
            VertexConsumer buffer,
            PoseStack.Pose pose,
            Vec3 from,
            Vec3 to,
            Vec3 eye,
            int argb,
            float time,
            float power) {
        Vec3 axis = to.subtract(from);
        double length = axis.length();
        if (length < 1.0e-3) return;
        // At power 0 the half-width is 0.3 × 0.7 = 0.21. At power 1 it is 0.3.
        float width = HALF_WIDTH * (0.7f + 0.3f * power);

        // At least one segment. A beam 7 blocks long gives ceil(7 / 3) = 3 segments of about 2.33
        // blocks each.
        int segments = Math.max(1, (int) Math.ceil(length / SEGMENT));
        Vec3 prevPoint = from;
        // The side vector is recomputed at each point because the direction to the eye changes
        // along the beam. Neighbouring quads share their edge vertices, so no gap opens between
        // them.
        Vec3 prevSpan = side(axis, eye, from, width);
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            Vec3 point = from.add(axis.scale(t));
            Vec3 span = side(axis, eye, point, width);
            // The along-beam coordinate is the distance in blocks from from. It is passed as v,
            // while 0 and 1 mark the two edges across the ribbon.
            float u0 = (float) (length * (i - 1) / segments);
            float u1 = (float) (length * t);
            vertex(buffer, pose, prevPoint.subtract(prevSpan), argb, 0.0f, u0, time, (float) length, power);
            vertex(buffer, pose, prevPoint.add(prevSpan), argb, 1.0f, u0, time, (float) length, power);
            vertex(buffer, pose, point.add(span), argb, 1.0f, u1, time, (float) length, power);
            vertex(buffer, pose, point.subtract(span), argb, 0.0f, u1, time, (float) length, power);
            prevPoint = point;
            prevSpan = span;
        }
    }

    /**
     * Half-width vector perpendicular to the beam and to the direction towards the eye, falling
     * back to a fixed axis when the two are parallel.
     */
    private static Vec3 side(Vec3 axis, Vec3 eye, Vec3 at, float width) {
        // The cross product is perpendicular to both the beam and the line of sight. It goes to
        // zero when the eye lies on the beam's line.
        Vec3 span = axis.cross(eye.subtract(at));
        if (span.lengthSqr() < 1.0e-10) {
            // The fallback axis is x when the beam is mostly vertical (|y| above 0.9 of its
            // length) and y otherwise, so it is never close to parallel with the beam.
            Vec3 guard =
                    Math.abs(axis.y) > 0.9 * axis.length() ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            span = axis.cross(guard);
        }
        return span.normalize().scale(width);
    }

    private static void vertex(
            VertexConsumer buffer,
            PoseStack.Pose pose,
            Vec3 at,
            int argb,
            float u,
            float v,
            float time,
            float dist,
            float power) {
        // Each vertex gets its position, colour and UV. time, dist and power are then handed to
        // DEShaders.params together with that vertex.
        DEShaders.params(
                buffer.addVertex(pose, (float) at.x, (float) at.y, (float) at.z)
                        .setColor(argb)
                        .setUv(u, v),
                time,
                dist,
                power);
    }
}
