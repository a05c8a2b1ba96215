// Stand-in for Minecraft's SubmitNodeCollection (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Keeps the submits of a frame (as records); nothing draws them. */
public class SubmitNodeCollection implements SubmitNodeCollector {
    public final Submits main = new Submits();
    public final Submits afterTerrain = new Submits();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        main.submit(new CustomFeatureRenderer.Submit(poseStack.last().copy(), renderType, renderer));
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int tintedColor, TextureAtlasSprite sprite,
                                int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // outlineColor is not stored, while Minecraft's model submits keep it for drawing
        // outlines.
        main.submit(new ModelFeatureRenderer.Submit(renderType, poseStack.last().copy(), model, state, lightCoords,
                overlayCoords, tintedColor, sprite, crumblingOverlay));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                                int overlayCoords, TextureAtlasSprite sprite, int tintedColor,
                                ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        main.submit(new ModelFeatureRenderer.PartSubmit(renderType, poseStack.last().copy(), part, lightCoords,
                overlayCoords, tintedColor, sprite, crumblingOverlay));
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 offset, int yOffset, Component name, boolean seeThrough,
                              int lightCoords, CameraRenderState camera) {
        // yOffset, seeThrough, lightCoords and camera are dropped. Minecraft's name-tag submits
        // keep them for drawing.
        main.submit(new NameTag(poseStack.last().copy(), offset, name));
    }

    public void clear() {
        main.clear();
        afterTerrain.clear();
    }

    public record NameTag(PoseStack.Pose pose, Vec3 offset, Component name) {
    }

    /** One list of submits. */
    public static final class Submits {
        private final List<Object> submits = new ArrayList<>();

        public void submit(CustomFeatureRenderer.Submit submit) {
            submits.add(submit);
        }

        public void submit(ModelFeatureRenderer.Submit submit) {
            submits.add(submit);
        }

        public void submit(ModelFeatureRenderer.PartSubmit submit) {
            submits.add(submit);
        }

        void submit(NameTag tag) {
            submits.add(tag);
        }

        public List<Object> all() {
            return List.copyOf(submits);
        }

        public void clear() {
            submits.clear();
        }
    }
}
