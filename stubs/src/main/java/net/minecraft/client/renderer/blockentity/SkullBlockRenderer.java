// Stand-in for Minecraft's SkullBlockRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.skull.SkullModel;
import net.minecraft.client.model.object.skull.SkullModelBase;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.SkullBlock;

/** Skull models and render types by skull kind. */
public final class SkullBlockRenderer {
    private SkullBlockRenderer() {
    }

    /** The skull model of a kind, or null when there is no model for it. */
    public static SkullModelBase createModel(EntityModelSet models, SkullBlock.Type type) {
        // Only wither skeleton and skeleton skulls get a model in this stub, and every other kind
        // gives null, while Minecraft builds models for its other skull kinds as well.
        if (type == SkullBlock.Types.WITHER_SKELETON) {
            return new SkullModel(models.bakeLayer(ModelLayers.WITHER_SKELETON_SKULL));
        }
        if (type == SkullBlock.Types.SKELETON) {
            return new SkullModel(models.bakeLayer(ModelLayers.SKELETON_SKULL));
        }
        return null;
    }

    public static RenderType getSkullRenderType(SkullBlock.Type type, Identifier texture) {
        // With no texture given, the path is always the kind's name under the skeleton folder,
        // while Minecraft uses its own texture for each skull kind.
        String name = type instanceof SkullBlock.Types kind ? kind.name().toLowerCase(java.util.Locale.ROOT) : "skull";
        return RenderTypes.entityCutout(texture != null ? texture
                : Identifier.withDefaultNamespace("textures/entity/skeleton/" + name + ".png"));
    }

    public static void submitSkull(float animationPos, PoseStack poseStack, SubmitNodeCollector collector,
                                   int lightCoords, SkullModelBase model, RenderType renderType, int outlineColor,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        SkullModelBase.State state = new SkullModelBase.State();
        state.animationPos = animationPos;
        collector.submitModel(model, state, poseStack, renderType, lightCoords, OverlayTexture.NO_OVERLAY, -1, null,
                outlineColor, breakProgress);
    }
}
