package net.calvolor.draconicnext.common.tools.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;
import net.calvolor.draconicnext.common.tools.ArrowShockwave;

/**
 * Draws an {@link ArrowShockwave} as an expanding ring of plasma on the ground: a soft glowing band that
 * races out to the blast's reach, with a low wall of light rising from it, fading as it spreads. The
 * ring's radius grows on the client (see {@link ArrowShockwave#size()}), smoothed here between ticks;
 * the sparks are the entity's own particles.
 */
public final class ArrowShockwaveRenderer extends EntityRenderer<ArrowShockwave, ArrowShockwaveRenderer.State> {
    private static final int SEGMENTS = 48;
    /** Lift off the ground, clear of z-fighting. */
    private static final float LIFT = 0.05F;

    /** Hot core of the band (plasma orange-white) and its violet fringe. */
    private static final float[] CORE = { 1.0F, 0.78F, 0.55F };
    private static final float[] FRINGE = { 0.76F, 0.48F, 1.0F };

    public static final class State extends EntityRenderState {
        /** Ring radius this frame, in blocks. */
        public float radius;
        /** The radius the ring blooms to. */
        public float maxSize;
        /** Progress from the flash to the ring's end, 0 to 1. */
        public float progress;
    }

    public ArrowShockwaveRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected boolean affectedByCulling(ArrowShockwave entity) {
        // The ring spreads far past the entity's tiny box.
        return false;
    }

    @Override
    public void extractRenderState(ArrowShockwave entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        float maxSize = Math.max(0.1F, entity.maxSize());
        // The same step the entity grows by each client tick.
        float step = Math.max(0.2F, maxSize / 6.0F);
        state.maxSize = maxSize;
        state.radius = entity.expired() ? 0.0F : entity.size() + step * partialTicks;
        state.progress = Mth.clamp(state.radius / (maxSize * 1.15F), 0.0F, 1.0F);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.radius > 0.0F && state.progress < 1.0F) {
            float fade = 1.0F - state.progress;
            float intensity = fade * fade * (0.6F + 0.4F * fade);
            float radius = state.radius;
            float width = Math.max(0.3F, radius * 0.35F) * (0.5F + 0.5F * fade);
            float inner = Math.max(0.0F, radius - width);
            float middle = radius - width * 0.3F;
            float wall = (0.3F + state.maxSize * 0.15F) * fade;

            int hot = colour(CORE, intensity);
            int edge = colour(FRINGE, intensity * 0.8F);
            int base = colour(CORE, intensity * 0.55F);
            int none = 0xFF000000;

            pose.pushPose();
            pose.translate(0.0F, LIFT, 0.0F);
            collector.submitCustomGeometry(pose, DERenderTypes.additiveColor(), (matrices, buffer) -> {
                for (int segment = 0; segment < SEGMENTS; segment++) {
                    float a0 = Mth.TWO_PI * segment / SEGMENTS;
                    float a1 = Mth.TWO_PI * (segment + 1) / SEGMENTS;
                    float c0 = Mth.cos(a0);
                    float s0 = Mth.sin(a0);
                    float c1 = Mth.cos(a1);
                    float s1 = Mth.sin(a1);
                    // The band on the ground: dark inside, hot just short of the front, violet at the front.
                    flat(buffer, matrices, c0, s0, c1, s1, inner, none, middle, hot);
                    flat(buffer, matrices, c0, s0, c1, s1, middle, hot, radius, edge);
                    // The wall of light rising from the band.
                    if (wall > 0.01F) {
                        upright(buffer, matrices, c0 * middle, s0 * middle, c1 * middle, s1 * middle, wall, base, none);
                    }
                }
            });
            pose.popPose();
        }
        super.submit(state, pose, collector, camera);
    }

    /** A flat quad between two radii across one segment, both faces. */
    private static void flat(VertexConsumer buffer, PoseStack.Pose matrices, float c0, float s0, float c1, float s1,
            float near, int nearColour, float far, int farColour) {
        quad(buffer, matrices,
                c0 * near, 0.0F, s0 * near, nearColour,
                c0 * far, 0.0F, s0 * far, farColour,
                c1 * far, 0.0F, s1 * far, farColour,
                c1 * near, 0.0F, s1 * near, nearColour);
    }

    /** An upright quad from the ground to {@code height}, fading upward, both faces. */
    private static void upright(VertexConsumer buffer, PoseStack.Pose matrices, float x0, float z0, float x1, float z1,
            float height, int bottom, int top) {
        quad(buffer, matrices,
                x0, 0.0F, z0, bottom,
                x0, height, z0, top,
                x1, height, z1, top,
                x1, 0.0F, z1, bottom);
    }

    /** One quad in both windings, so it shows from either side. */
    private static void quad(VertexConsumer buffer, PoseStack.Pose matrices,
            float x0, float y0, float z0, int col0, float x1, float y1, float z1, int col1,
            float x2, float y2, float z2, int col2, float x3, float y3, float z3, int col3) {
        buffer.addVertex(matrices, x0, y0, z0).setColor(col0);
        buffer.addVertex(matrices, x1, y1, z1).setColor(col1);
        buffer.addVertex(matrices, x2, y2, z2).setColor(col2);
        buffer.addVertex(matrices, x3, y3, z3).setColor(col3);
        buffer.addVertex(matrices, x3, y3, z3).setColor(col3);
        buffer.addVertex(matrices, x2, y2, z2).setColor(col2);
        buffer.addVertex(matrices, x1, y1, z1).setColor(col1);
        buffer.addVertex(matrices, x0, y0, z0).setColor(col0);
    }

    /** Full alpha with the colour scaled by the intensity, so the ring adds light whatever the blend. */
    private static int colour(float[] rgb, float intensity) {
        float a = Mth.clamp(intensity, 0.0F, 1.0F);
        return 0xFF000000
                | (int) (rgb[0] * a * 255.0F) << 16
                | (int) (rgb[1] * a * 255.0F) << 8
                | (int) (rgb[2] * a * 255.0F);
    }
}
