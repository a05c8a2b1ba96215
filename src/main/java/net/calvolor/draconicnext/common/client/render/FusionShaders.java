/*
 * Builds the three render pipelines used by the fusion crafting effects and wraps each in a render
 * type, and provides helpers that write one square quad of vertices. CRYSTAL and ARC come from one
 * shared builder that pairs the built-in lightning shaders with position-colour vertices and
 * differs only in blend and depth state. FLARE uses the de_fx vertex format and the mod's own
 * shaders, with fog. billboard and orbGlow both go through quad and differ only in the alpha byte
 * they give the colour.
 */
package net.calvolor.draconicnext.common.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.ClientRegistrar;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.mixin.client.RenderTypeInvoker;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Render pipelines and render types for the fusion crafting effects. The crystal and arc pipelines
 *  reuse the vanilla lightning shader with position-colour vertices. */
public final class FusionShaders {

    /** Test against the world so terrain occludes the glow; write nothing so it never occludes itself. */
    private static final DepthStencilState TEST_NO_WRITE =
            new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);

    /**
     * Translucent blend with the default depth state, unlike ARC and FLARE, which share
     * TEST_NO_WRITE.
     */
    public static final RenderPipeline CRYSTAL = vanilla("fusion_crystal",
            BlendFunction.TRANSLUCENT, DepthStencilState.DEFAULT);

    /**
     * Lightning blend over TEST_NO_WRITE, so arcs are hidden by terrain but never hide each other.
     */
    public static final RenderPipeline ARC = vanilla("fusion_arc",
            BlendFunction.LIGHTNING, TEST_NO_WRITE);

    /** The flare: additive, two-sided, with fog, drawn with the de_fx vertex format and shader. */
    public static final RenderPipeline FLARE = DEShaders.withFog(RenderPipeline.builder()
            .withLocation(DraconicNext.id("pipeline/fusion_flare"))
            .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
            .withVertexShader(DraconicNext.id("core/de_fx"))
            .withFragmentShader(DraconicNext.id("core/fusion_flare"))
            .withVertexBinding(0, DEShaders.FX3)
            .withShaderDefine("DE_PARAM2")
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
            .withDepthStencilState(TEST_NO_WRITE)
            .withCull(false))
            .build();

    /**
     * Static fields initialise in textual order, so these must stay below the pipelines they wrap,
     * or type would receive null.
     */
    public static final RenderType CRYSTAL_TYPE = type("fusion_crystal", CRYSTAL);
    public static final RenderType ARC_TYPE = type("fusion_arc", ARC);
    public static final RenderType FLARE_TYPE = type("fusion_flare", FLARE);

    private FusionShaders() {}

    /** Registers the pipelines so they are known before they are drawn. */
    static void register(ClientRegistrar registrar) {
        registrar.renderPipeline(CRYSTAL);
        registrar.renderPipeline(ARC);
        registrar.renderPipeline(FLARE);
    }

    /**
     * Shader paths carry no namespace and so name the built-in lightning shaders, while the
     * pipeline location sits under the mod id; culling is off so quads show from both sides.
     */
    private static RenderPipeline vanilla(String name, BlendFunction blend, DepthStencilState depth) {
        return RenderPipeline.builder()
                .withLocation(DraconicNext.id("pipeline/" + name))
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withVertexShader("core/rendertype_lightning")
                .withFragmentShader("core/rendertype_lightning")
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(new ColorTargetState(blend))
                .withDepthStencilState(depth)
                .withCull(false)
                .build();
    }

    private static RenderType type(String name, RenderPipeline pipeline) {
        // Each type is named with the draconicnext: prefix, sorts its quads on upload and is
        // passed through DERenderTypes.afterTerrain.
        return DERenderTypes.afterTerrain(RenderTypeInvoker.draconicnext$create("draconicnext:" + name,
                RenderSetup.builder(pipeline).sortOnUpload().createRenderSetup()));
    }

    /** A quad in the plane perpendicular to 'facing', with the colour forced fully opaque. */
    static void billboard(VertexConsumer buffer, PoseStack.Pose pose, Vec3 center,
                          Quaternionf facing, float radius, int rgb, float time, float intensity, float burst) {
        // OR with 0xFF000000 forces alpha to 255 whatever the top byte holds; e.g. 0x40FF8800
        // becomes 0xFFFF8800.
        quad(buffer, pose, center, facing, radius, 0xFF000000 | rgb, time, intensity, burst);
    }

    /** The same quad with the colour's alpha channel cleared. */
    static void orbGlow(VertexConsumer buffer, PoseStack.Pose pose, Vec3 center,
                        Quaternionf facing, float radius, int rgb, float time, float intensity, float seed) {
        // The mask clears the alpha byte, so 0xFFFF8800 becomes 0x00FF8800; seed goes into the
        // slot billboard fills with burst.
        quad(buffer, pose, center, facing, radius, rgb & 0xFFFFFF, time, intensity, seed);
    }

    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, Vec3 center,
                             Quaternionf facing, float radius, int colour, float time, float intensity, float burst) {
        // One vector is reused for all four corners.
        Vector3f p = new Vector3f();
        // Corners run around the square in one direction, which the QUADS topology needs, and
        // double as the UVs.
        float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (float[] corner : corners) {
            // Maps 0..1 to -radius..radius in the local XY plane, then rotates by facing; e.g.
            // corner (1, 0) with radius 0.5 is (0.5, -0.5, 0) before rotation.
            p.set((corner[0] * 2 - 1) * radius, (corner[1] * 2 - 1) * radius, 0).rotate(facing);
            // Each vertex gets position, colour and the corner as UV, then DEShaders.params
            // receives it with time, intensity and burst.
            DEShaders.params(buffer.addVertex(pose,
                            (float) (center.x + p.x), (float) (center.y + p.y), (float) (center.z + p.z))
                    .setColor(colour).setUv(corner[0], corner[1]), time, intensity, burst);
        }
    }

}
