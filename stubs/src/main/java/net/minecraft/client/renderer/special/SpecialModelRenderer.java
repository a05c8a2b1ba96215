// Stand-in for Minecraft's SpecialModelRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;

/** An item model drawn by code, from an argument taken from the stack. */
public interface SpecialModelRenderer<T> {
    T extractArgument(ItemStack stack);

    void submit(T argument, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                boolean hasFoil, int outlineColor);

    /** Hands out points the model reaches (used to size it in GUIs). */
    default void getExtents(Consumer<Vector3fc> output) {
    }

    /** The data-driven form of a special model, baked once models load. */
    interface Unbaked<T> {
        SpecialModelRenderer<T> bake(BakingContext context);

        MapCodec<? extends Unbaked<T>> type();
    }

    /** What baking gets. */
    record BakingContext(EntityModelSet entityModelSet) {
    }
}
