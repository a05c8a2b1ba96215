/*
 * Carries a packed GUI mesh that a Builder assembles. The Builder records seven floats and one
 * color per vertex, stamps each vertex with the current shader params and tracks its bounding box.
 * On submit, it copies the current pose, turns the box into integer screen bounds, and adds a new
 * GuiMesh to the GUI render state through an accessor mixin. When the GUI is drawn, buildVertices
 * replays each vertex into the consumer, turning the three params back into the overlay, light and
 * line-width slots the way DEShaders.params does.
 */
package net.calvolor.draconicnext.common.client.shader;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.calvolor.draconicnext.common.mixin.client.GuiGraphicsExtractorAccessor;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

/**
 * A {@link GuiElementRenderState} that carries DE vertex params. The payload is one packed float array
 * (seven floats per vertex: position, UV and three shader params) plus a parallel color array.
 */
public record GuiMesh(
        RenderPipeline pipeline,
        TextureSetup textureSetup,
        Matrix3x2fc pose,
        float[] data,
        int[] colors,
        @Nullable ScreenRectangle scissorArea,
        @Nullable ScreenRectangle bounds) implements GuiElementRenderState {
    /**
     * Seven floats per vertex: x, y, u, v, overlay, light and lineWidth; this must match the order
     * in which Builder.vertex adds them.
     */
    private static final int STRIDE = 7;

    @Override
    public void buildVertices(VertexConsumer consumer) {
        // Each vertex has exactly one color, so colors.length is the vertex count, and data must
        // hold seven times that many floats.
        for (int i = 0; i < colors.length; i++) {
            // For example, vertex 2 reads data[14] through data[20].
            int o = i * STRIDE;
            consumer.addVertexWith2DPose(pose, data[o], data[o + 1]).setColor(colors[i])
                    .setUv(data[o + 2], data[o + 3])
                    .setOverlay(DEShaders.bits(data[o + 4])).setLight(DEShaders.bits(data[o + 5]))
                    .setLineWidth(data[o + 6]);
        }
    }

    /**
     * The GUI render state is reached through an accessor mixin on the graphics extractor.
     */
    public static void submit(GuiGraphicsExtractor graphics, GuiElementRenderState element) {
        ((GuiGraphicsExtractorAccessor) graphics).draconicnext$guiRenderState().addGuiElement(element);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final FloatArrayList data = new FloatArrayList();
        private final IntArrayList colors = new IntArrayList();
        /**
         * Starting at the extreme opposite values means the first vertex sets all four bounds.
         */
        private float minX = Float.MAX_VALUE;
        private float minY = Float.MAX_VALUE;
        private float maxX = -Float.MAX_VALUE;
        private float maxY = -Float.MAX_VALUE;
        /**
         * Params default to 0 until params() is called, and they stay in effect for every later
         * vertex.
         */
        private float overlay;
        private float light;
        private float lineWidth;

        private Builder() {
        }

        /**
         * Sets the shader params stamped on every vertex added after this point.
         */
        public Builder params(float overlay, float light, float lineWidth) {
            this.overlay = overlay;
            this.light = light;
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder vertex(float x, float y, float u, float v, int color) {
            data.add(x);
            data.add(y);
            data.add(u);
            data.add(v);
            data.add(overlay);
            data.add(light);
            data.add(lineWidth);
            colors.add(color);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            return this;
        }

        /**
         * Leaves UVs at zero and uses the current params; the four vertices form one quad for the
         * QUADS topology.
         */
        public Builder quad(float x1, float y1, int c1, float x2, float y2, int c2, float x3, float y3, int c3, float x4, float y4, int c4) {
            return vertex(x1, y1, 0.0f, 0.0f, c1)
                    .vertex(x2, y2, 0.0f, 0.0f, c2)
                    .vertex(x3, y3, 0.0f, 0.0f, c3)
                    .vertex(x4, y4, 0.0f, 0.0f, c4);
        }

        public boolean isEmpty() {
            return colors.isEmpty();
        }

        public void submit(GuiGraphicsExtractor graphics, RenderPipeline pipeline, TextureSetup textures) {
            // An empty mesh is skipped; otherwise the untouched bounds would still be at their
            // extreme starting values.
            if (colors.isEmpty()) {
                return;
            }
            int x0 = (int) Math.floor(minX);
            int y0 = (int) Math.floor(minY);
            // Ensures the box is at least one unit wide and tall: x values that are all 5.0 give
            // x0 5 and x1 6, and a maximum of 7.3 gives x1 8.
            int x1 = Math.max(x0 + 1, (int) Math.ceil(maxX));
            int y1 = Math.max(y0 + 1, (int) Math.ceil(maxY));
            // Copies the pose, so later changes to graphics.pose() do not move this mesh.
            Matrix3x2f pose = new Matrix3x2f(graphics.pose());
            // The local box is mapped through the pose to screen bounds; scissorArea is left null.
            ScreenRectangle bounds = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
            // Copies the lists into new arrays. The builder is not cleared, so vertices added
            // afterwards are appended to the ones already submitted.
            GuiMesh.submit(graphics, new GuiMesh(pipeline, textures, pose, data.toFloatArray(),
                    colors.toIntArray(), null, bounds));
        }
    }
}
