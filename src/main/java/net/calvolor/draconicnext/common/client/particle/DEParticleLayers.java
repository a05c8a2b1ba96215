/*
 * Builds render pipelines that reuse the core particle shaders with translucent blending, and
 * wraps each one in a particle layer tied to the particles atlas or the block atlas. A particle
 * selects its layer by returning one of these constants from getLayer. All the pipelines are built
 * once, when the class is initialised. DEPTH adds no pipeline of its own and just reuses the
 * vanilla translucent layer.
 */
package net.calvolor.draconicnext.common.client.particle;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * Particle layers for the mod's effects: translucent particle pipelines, with or without a depth
 * test, and never writing depth.
 */
public final class DEParticleLayers {

    /**
     * The name gives each pipeline its own location under the mod's namespace. depthTest chooses
     * between a GREATER_THAN_OR_EQUAL depth compare and ALWAYS_PASS. The false flag turns off
     * depth writes, so overlapping translucent quads do not reject one another.
     */
    private static RenderPipeline pipeline(String name, boolean depthTest) {
        // Vertex binding 0 uses the standard particle vertex format together with the
        // core/particle shaders, so these layers draw the same quads as vanilla particles.
        return RenderPipeline.builder()
                .withLocation(DraconicNext.id("pipeline/" + name))
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withVertexShader("core/particle")
                .withFragmentShader("core/particle")
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(new DepthStencilState(
                        depthTest ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS, false))
                .build();
    }

    /** Particle atlas, depth-tested, no depth writes. */
    public static final SingleQuadParticle.Layer OVERLAY =
            new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES,
                    pipeline("de_overlay_particle", true));
    /** Block atlas, drawn without a depth test. */
    public static final SingleQuadParticle.Layer OVERLAY_BLOCKS =
            new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_BLOCKS,
                    pipeline("de_overlay_block_particle", false));
    /** The vanilla translucent particle layer. */
    public static final SingleQuadParticle.Layer DEPTH = SingleQuadParticle.Layer.TRANSLUCENT;
    /** Particle atlas without a depth test: stays visible through geometry. */
    public static final SingleQuadParticle.Layer THROUGH =
            new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES,
                    pipeline("de_through_particle", false));

    /**
     * Only holds static constants, so it is never instantiated.
     */
    private DEParticleLayers() {
    }
}
