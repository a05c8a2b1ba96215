// Stand-in for Minecraft's RenderPipelines (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

/** The vanilla pipelines the mod names. */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = RenderPipeline.builder()
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withCull(false)
            .buildSnippet();

    public static final RenderPipeline GUI_TEXTURED = pipeline("gui_textured", "core/position_tex_color",
            DefaultVertexFormat.POSITION_TEX_COLOR, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline ENTITY_SOLID = pipeline("entity_solid", "core/entity", DefaultVertexFormat.BLOCK, null);
    public static final RenderPipeline ENTITY_CUTOUT = pipeline("entity_cutout", "core/entity", DefaultVertexFormat.BLOCK, null);
    public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = pipeline("entity_cutout_no_cull", "core/entity",
            DefaultVertexFormat.BLOCK, null);
    public static final RenderPipeline ENTITY_TRANSLUCENT = pipeline("entity_translucent", "core/entity",
            DefaultVertexFormat.BLOCK, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = pipeline("entity_translucent_emissive",
            "core/entity", DefaultVertexFormat.BLOCK, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline ARMOR_CUTOUT_NO_CULL = pipeline("armor_cutout_no_cull", "core/entity",
            DefaultVertexFormat.BLOCK, null);
    public static final RenderPipeline EYES = pipeline("eyes", "core/entity", DefaultVertexFormat.BLOCK,
            BlendFunction.ADDITIVE);
    public static final RenderPipeline BEACON_BEAM_OPAQUE = pipeline("beacon_beam_opaque", "core/rendertype_beacon_beam",
            DefaultVertexFormat.BLOCK, null);
    public static final RenderPipeline BEACON_BEAM_TRANSLUCENT = pipeline("beacon_beam_translucent",
            "core/rendertype_beacon_beam", DefaultVertexFormat.BLOCK, BlendFunction.TRANSLUCENT);
    public static final RenderPipeline END_CRYSTAL_BEAM = pipeline("end_crystal_beam", "core/rendertype_entity_cutout",
            DefaultVertexFormat.BLOCK, null);
    public static final RenderPipeline ENERGY_SWIRL = pipeline("energy_swirl", "core/rendertype_energy_swirl",
            DefaultVertexFormat.BLOCK, BlendFunction.ADDITIVE);
    public static final RenderPipeline LIGHTNING = pipeline("lightning", "core/rendertype_lightning",
            DefaultVertexFormat.POSITION_COLOR, BlendFunction.LIGHTNING);
    public static final RenderPipeline GLINT = pipeline("glint", "core/glint", DefaultVertexFormat.POSITION_TEX_COLOR,
            BlendFunction.ADDITIVE);
    public static final RenderPipeline LINES = pipeline("lines", "core/rendertype_lines",
            DefaultVertexFormat.POSITION_COLOR, BlendFunction.TRANSLUCENT);

    private RenderPipelines() {
    }

    /**
     * Every pipeline built here draws quads with the default depth state and binds no sampler or
     * uniform layout. The game's own pipelines differ: its lines pipeline draws line primitives
     * rather than quads, and its textured GUI and entity pipelines sample a texture. Nothing here
     * shows how the game draws these pipelines.
     */
    private static RenderPipeline pipeline(String name, String shader,
                                           com.mojang.blaze3d.vertex.VertexFormat format, BlendFunction blend) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation("pipeline/" + name)
                .withVertexShader(shader)
                .withFragmentShader(shader)
                .withVertexBinding(0, format)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(DepthStencilState.DEFAULT);
        if (blend != null) {
            builder.withColorTargetState(new ColorTargetState(blend));
        }
        return builder.build();
    }
}
