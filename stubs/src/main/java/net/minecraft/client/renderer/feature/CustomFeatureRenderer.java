// Stand-in for Minecraft's CustomFeatureRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Runs custom geometry submits into a vertex sink. */
public class CustomFeatureRenderer {
    public void render(Submit submit, VertexConsumer buffer) {
        submit.renderer().render(submit.pose(), buffer);
    }

    public record Submit(PoseStack.Pose pose, RenderType renderType,
                         SubmitNodeCollector.CustomGeometryRenderer renderer) {
    }
}
