/*
 * Supplies render state and vertex-writing helpers for guardian effects: an additive particle
 * layer built on the vanilla particle shaders, pass-throughs to the shared additive render types,
 * two ways to pack float RGBA into an int colour, and routines that write quads and a flared tube
 * into a caller's VertexConsumer. The helpers hold no state, and each vertex is transformed by the
 * PoseStack.Pose passed in, so callers place geometry by transforming that pose before the call.
 */
package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;

public final class GuardianRenderTypes
{
    // Particle shader with additive (lightning) blending and no depth writes
    private static final RenderPipeline ADDITIVE_PARTICLE_PIPELINE = RenderPipeline.builder()
        .withLocation(DraconicNext.id("pipeline/guardian_additive_particle"))
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withVertexShader("core/particle")
        .withFragmentShader("core/particle")
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
        .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .build();

    /**
     * Particles on this layer sample the shared particle atlas and are drawn through the pipeline
     * above, so overlapping sprites add light to each other rather than hiding one another.
     */
    public static final SingleQuadParticle.Layer ADDITIVE_PARTICLES =
        new SingleQuadParticle.Layer(true, TextureAtlas.LOCATION_PARTICLES, ADDITIVE_PARTICLE_PIPELINE);

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private GuardianRenderTypes()
    {
    }

    // Additive render types delegate to the shared render types.
    public static RenderType additive(final Identifier texture)
    {
        return DERenderTypes.additive(texture);
    }

    public static RenderType additiveColor()
    {
        return DERenderTypes.additiveColor();
    }

    /**
     * Packed colour with full alpha and the rgb channels premultiplied by the clamped alpha.
     */
    public static int premultiplied(float r, float g, float b, float a)
    {
        // Alpha is clamped first so it scales each channel by a factor in 0..1, and the alpha byte
        // is then fixed at 0xFF, so a fade shows only as darker rgb; for example, (1, 0.5, 0, 0.5)
        // gives r = 127 (127.5 truncated), g = 63 (63.75 truncated) and b = 0, packed as
        // 0xFF7F3F00.
        a = Math.clamp(a, 0.0F, 1.0F);
        return 0xFF000000
            | (int) (Math.clamp(r, 0.0F, 1.0F) * a * 255F) << 16
            | (int) (Math.clamp(g, 0.0F, 1.0F) * a * 255F) << 8
            | (int) (Math.clamp(b, 0.0F, 1.0F) * a * 255F);
    }

    public static int argb(final float r, final float g, final float b, final float a)
    {
        // Straight, not premultiplied: each channel is clamped, scaled to 0..255 and truncated, so
        // (1, 0.5, 0, 0.5) packs as 0x7FFF7F00; an alpha byte of 128 or more sets the sign bit,
        // which leaves the bit pattern unchanged.
        return (int) (Math.clamp(a, 0.0F, 1.0F) * 255F) << 24
            | (int) (Math.clamp(r, 0.0F, 1.0F) * 255F) << 16
            | (int) (Math.clamp(g, 0.0F, 1.0F) * 255F) << 8
            | (int) (Math.clamp(b, 0.0F, 1.0F) * 255F);
    }

    /**
     * Writes eight vertices with position and colour only, unlike vertex(), which also sets UV,
     * overlay, light and normal; the corners must be passed in order around the quad, since each
     * group of four forms one face.
     */
    public static void quad2(final VertexConsumer buffer, final PoseStack.Pose pose,
                             final float a0, final float a1, final float a2, final int ca,
                             final float b0, final float b1, final float b2, final int cb,
                             final float c0, final float c1, final float c2, final int cc,
                             final float d0, final float d1, final float d2, final int cd)
    {
        buffer.addVertex(pose, a0, a1, a2).setColor(ca);
        buffer.addVertex(pose, b0, b1, b2).setColor(cb);
        buffer.addVertex(pose, c0, c1, c2).setColor(cc);
        buffer.addVertex(pose, d0, d1, d2).setColor(cd);
        // Same quad with reversed winding, so it shows from both sides.
        buffer.addVertex(pose, d0, d1, d2).setColor(cd);
        buffer.addVertex(pose, c0, c1, c2).setColor(cc);
        buffer.addVertex(pose, b0, b1, b2).setColor(cb);
        buffer.addVertex(pose, a0, a1, a2).setColor(ca);
    }

    /** Full-bright vertex with position, colour, UV, overlay, light and normal. */
    public static void vertex(final VertexConsumer buffer, final PoseStack.Pose pose,
                              final float x, final float y, final float z,
                              final float u, final float v, final int color)
    {
        // Light is pinned to full bright so world lighting never dims the effect, and the normal
        // is a fixed +Y run through the pose rather than the surface's real normal.
        buffer.addVertex(pose, x, y, z).setColor(color).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(DEEffects.FULL_BRIGHT).setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    /**
     * A ten-sided open tube along +Z from z=0 to z=length, flaring from 0.35 of the radius at
     * the base to the full radius at the far end, coloured from base to tip.
     */
    public static void tube(final VertexConsumer buffer, final PoseStack.Pose pose,
                            final float radius, final float length,
                            final float vBase, final float vTip,
                            final int baseColor, final int tipColor)
    {
        // Each side is one quad of four vertices, and both ends stay open. For side 0, ang1 =
        // 2π/10 (36°), so the far corners are (radius, 0) and about (0.809·radius, 0.588·radius),
        // the base corners are those values times 0.35, and u runs from 0 to 0.1. Side 9 ends at
        // 2π with u = 1.0, which closes the ring over one texture width.
        final int sides = 10;
        final float inner = 0.35F;
        for (int i = 0; i < sides; i++)
        {
            final float ang0 = i * (float) Math.PI * 2F / sides;
            final float ang1 = (i + 1) * (float) Math.PI * 2F / sides;
            final float x0 = (float) Math.cos(ang0) * radius;
            final float y0 = (float) Math.sin(ang0) * radius;
            final float x1 = (float) Math.cos(ang1) * radius;
            final float y1 = (float) Math.sin(ang1) * radius;
            final float u0 = i / (float) sides;
            final float u1 = (i + 1) / (float) sides;

            // The corner order is base 0, far 0, far 1, base 1. The z = 0 corners take vTip and
            // baseColor, and the z = length corners take vBase and tipColor.
            vertex(buffer, pose, x0 * inner, y0 * inner, 0, u0, vTip, baseColor);
            vertex(buffer, pose, x0, y0, length, u0, vBase, tipColor);
            vertex(buffer, pose, x1, y1, length, u1, vBase, tipColor);
            vertex(buffer, pose, x1 * inner, y1 * inner, 0, u1, vTip, baseColor);
        }
    }

}
