/*
 * Draws a small animated guardian crystal into a GUI. It poses the world model's parts, records
 * their vertices into a flat float list instead of a real buffer, then depth-sorts the quads and
 * re-emits them as a GUI mesh. Each quad gets a grey shade from a fixed key light. The parts are
 * baked on the first draw and kept in a static field. Dimmed icons freeze the animation at time
 * zero and scale the shading by 0.4.
 */
package net.calvolor.draconicnext.common.guardian.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.calvolor.draconicnext.common.client.render.DEEffects;
import net.calvolor.draconicnext.common.client.shader.DEShaders;
import net.calvolor.draconicnext.common.client.shader.GuiMesh;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class GuardianCrystalIcon {
    /**
     * Normalized so that its dot product with a unit normal is the cosine term used in draw.
     */
    private static final Vector3f KEY_LIGHT = new Vector3f(-0.45f, 1f, 0.55f).normalize();
    /** The crystal's tumble axis, in model space (same as the world model). */
    private static final Vector3f TUMBLE_AXIS = new Vector3f(1f, 1f, 0.3f).normalize();
    /**
     * Pixels per model unit, applied uniformly in draw with the Y factor negated there.
     */
    private static final float SCALE = 3.2f;
    /**
     * Floats per captured vertex in the order Capture writes them: x, y, z, u, v, nx, ny, nz.
     * Offsets 2, 3 to 4 and 5 to 7 in draw rely on this layout.
     */
    private static final int STRIDE = 8;

    /**
     * Baked once on first use and shared by every icon draw.
     */
    private static GuardianCrystalRenderer.Parts parts;

    private GuardianCrystalIcon() {
    }

    static void draw(GuiGraphicsExtractor graphics, int x, int y, float time, boolean dimmed) {
        if (parts == null) {
            parts = new GuardianCrystalRenderer.Parts();
        }
        // A dimmed icon uses t = 0, so it always shows the same still pose.
        float t = dimmed ? 0f : time;
        var capture = new Capture();
        var pose = new PoseStack();
        // The bob is ±0.6 pixels with a period of 2π/0.08, about 78.5 time units.
        pose.translate(x, y + Mth.sin(t * 0.08f) * 0.6f, 100f);
        pose.scale(SCALE, -SCALE, SCALE);
        pose.mulPose(Axis.XP.rotationDegrees(200f));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.03f) * 8f));
        pose.mulPose(Axis.YP.rotationDegrees(t * 1.5f + Mth.sin(t * 0.05f) * 12f));
        model(pose, capture, t);

        // Sort the captured quads (4 vertices each) back-to-front by the sum
        // of their vertex depths.
        int quads = capture.data.size() / (4 * STRIDE);
        // The backing array can be longer than size(); quads is derived from size(), so the spare
        // capacity is never read.
        var data = capture.data.elements();
        var order = new Integer[quads];
        var depth = new float[quads];
        // Depths are summed once per quad here rather than inside the comparator. order is boxed
        // because Arrays.sort with a comparator needs objects.
        for (int q = 0; q < quads; q++) {
            order[q] = q;
            // Vertex k of quad q starts at (q*4+k)*STRIDE, and +2 picks its z. For example, q=1,
            // k=2 gives 6*8+2 = 50.
            for (int k = 0; k < 4; k++) depth[q] += data[(q * 4 + k) * STRIDE + 2];
        }
        Arrays.sort(order, (a, b) -> Float.compare(depth[a], depth[b]));

        var mesh = GuiMesh.builder();
        var normal = new Vector3f();
        float dim = dimmed ? 0.4f : 1f;
        for (int q : order) {
            int o = q * 4 * STRIDE;
            // The first vertex's normal shades the whole quad.
            normal.set(data[o + 5], data[o + 6], data[o + 7]);
            // A zero normal is left unnormalized so that normalize cannot produce NaN.
            if (normal.lengthSquared() > 0f) normal.normalize();
            // A normal aimed straight at KEY_LIGHT gives 0.35+0.7+0.15|z|, which is clamped to 1.
            // A side facing away with z=0 gives 0.35, and dimmed gives 0.14, so grey = 35.
            float light = Math.min(1f,
                    0.35f + 0.7f * Math.max(0f, normal.dot(KEY_LIGHT)) + 0.15f * Math.abs(normal.z)) * dim;
            int grey = (int) (light * 255f);
            int colour = 0xFF000000 | (grey << 16) | (grey << 8) | grey;
            for (int k = 0; k < 4; k++) {
                int v = o + k * STRIDE;
                // z is dropped because the sort has already fixed the draw order.
                mesh.vertex(data[v], data[v + 1], data[v + 3], data[v + 4], colour);
            }
        }

        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(GuardianCrystalRenderer.TEXTURE);
        mesh.submit(graphics, DEShaders.GUI_TEXTURED,
                TextureSetup.singleTexture(texture.getTextureView(), texture.getSampler()));
    }

    /** The crystal's geometry, lifted from {@link GuardianCrystalRenderer}. */
    private static void model(PoseStack pose, VertexConsumer buffer, float t) {
        // This uses smaller numbers than the world model: scale 1.8 and lift -0.45, rings raised
        // 0.15 with a fixed 8° tilt, and the shells at 0.75 with no bob.
        pose.scale(1.8f, 1.8f, 1.8f);
        pose.translate(0f, -0.45f, 0f);
        render(parts.base, pose, buffer);
        pose.pushPose();
        float breathe = 1.05f + Mth.sin(t * 0.06f) * 0.08f;
        pose.translate(0f, 0.15f, 0f);
        pose.mulPose(Axis.YP.rotationDegrees(-t * 2.4f));
        pose.mulPose(Axis.XP.rotationDegrees(8f));
        pose.scale(breathe, breathe, breathe);
        render(parts.rings, pose, buffer);
        pose.popPose();
        // Transforms after the pop accumulate. The inner shell inherits the outer tumble of 1.1t
        // and adds -2.2t about the same axis, giving -1.1t net, at scale 0.82. The cube ends at
        // 0.82*0.8 = 0.656 of the shell size.
        pose.translate(0f, 0.75f, 0f);
        pose.mulPose(new Quaternionf().rotateAxis(t * 1.1f * Mth.DEG_TO_RAD, TUMBLE_AXIS));
        render(parts.glass, pose, buffer);
        pose.scale(0.82f, 0.82f, 0.82f);
        pose.mulPose(new Quaternionf().rotateAxis(-t * 2.2f * Mth.DEG_TO_RAD, TUMBLE_AXIS));
        render(parts.glass, pose, buffer);
        pose.scale(0.8f, 0.8f, 0.8f);
        pose.mulPose(Axis.YP.rotationDegrees(t * 3f));
        render(parts.cube, pose, buffer);
    }

    /**
     * Capture discards the light and overlay values, so here they only fill ModelPart.render's
     * signature.
     */
    private static void render(ModelPart part, PoseStack pose, VertexConsumer buffer) {
        // Full-bright packed light.
        part.render(pose, buffer, DEEffects.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Records only position, UV and normal from the full addVertex overload. The position-only
     * overload throws, so any path that uses it fails at once. Every setter is a no-op that
     * returns this.
     */
    private static final class Capture implements VertexConsumer {
        final FloatArrayList data = new FloatArrayList();

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float nx, float ny, float nz) {
            data.add(x);
            data.add(y);
            data.add(z);
            data.add(u);
            data.add(v);
            data.add(nx);
            data.add(ny);
            data.add(nz);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            throw new UnsupportedOperationException();
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
