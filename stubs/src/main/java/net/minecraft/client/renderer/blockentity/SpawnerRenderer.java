// Stand-in for Minecraft's SpawnerRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import org.joml.Quaternionf;

public final class SpawnerRenderer {
    private SpawnerRenderer() {
    }

    /** Submits the turning mob inside a spawner. */
    public static void submitEntityInSpawner(PoseStack poseStack, SubmitNodeCollector collector,
                                             EntityRenderState state, EntityRenderDispatcher dispatcher, float spin,
                                             float scale, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.4F, 0.5F);
        poseStack.mulPose(new Quaternionf().rotationY(spin * ((float) Math.PI / 180F)));
        poseStack.translate(0.0F, -0.2F, 0.0F);
        poseStack.mulPose(new Quaternionf().rotationX(-30.0F * ((float) Math.PI / 180F)));
        poseStack.scale(scale, scale, scale);
        dispatcher.submit(state, camera, 0.0D, 0.0D, 0.0D, poseStack, collector);
        poseStack.popPose();
    }
}
