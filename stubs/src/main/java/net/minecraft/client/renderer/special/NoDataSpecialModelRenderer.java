// Stand-in for Minecraft's NoDataSpecialModelRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

/** A special model that takes nothing from the stack. */
public interface NoDataSpecialModelRenderer extends SpecialModelRenderer<Void> {
    @Override
    default Void extractArgument(ItemStack stack) {
        return null;
    }

    @Override
    default void submit(Void argument, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                        int overlayCoords, boolean hasFoil, int outlineColor) {
        submit(poseStack, collector, lightCoords, overlayCoords, hasFoil, outlineColor);
    }

    void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                boolean hasFoil, int outlineColor);

    interface Unbaked extends SpecialModelRenderer.Unbaked<Void> {
        @Override
        NoDataSpecialModelRenderer bake(SpecialModelRenderer.BakingContext context);

        @Override
        MapCodec<? extends Unbaked> type();
    }
}
