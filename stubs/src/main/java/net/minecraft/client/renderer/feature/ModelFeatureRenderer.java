// Stand-in for Minecraft's ModelFeatureRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Model submits. */
public class ModelFeatureRenderer {
    public record Submit(RenderType renderType, PoseStack.Pose pose, Model<?> model, Object state, int lightCoords,
                         int overlayCoords, int tintedColor, TextureAtlasSprite sprite,
                         CrumblingOverlay crumblingOverlay) {
    }

    public record PartSubmit(RenderType renderType, PoseStack.Pose pose, ModelPart part, int lightCoords,
                             int overlayCoords, int tintedColor, TextureAtlasSprite sprite,
                             CrumblingOverlay crumblingOverlay) {
    }

    /** The block-breaking overlay of a block entity (progress 0..9). */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
