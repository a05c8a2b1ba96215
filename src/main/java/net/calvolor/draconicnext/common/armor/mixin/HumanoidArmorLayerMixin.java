/*
 * Hooks the vanilla humanoid armor layer in two places. Before the layer submits, it draws a
 * shield-hit flash for player render states. Before each armor piece, it offers the piece to
 * ArmorRenderer and skips the vanilla drawing when ArmorRenderer has drawn it.
 */
package net.calvolor.draconicnext.common.armor.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.common.armor.client.ArmorRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets ArmorRenderer draw the armor pieces it handles instead of vanilla, and a player's shield-hit flash. */
@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin {

    /**
     * Runs before vanilla submit without cancelling, so vanilla armor is still drawn after the
     * flash. Only AvatarRenderState carries the id passed on.
     */
    @Inject(method = "submit", at = @At("HEAD"))
    private void de$shieldHit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
            HumanoidRenderState state, float yRot, float xRot, CallbackInfo callback) {
        if (state instanceof AvatarRenderState avatar) {
            ArmorRenderer.renderShieldHit(avatar.id, poseStack, collector);
        }
    }

    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void de$objArmor(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            ItemStack stack,
            EquipmentSlot slot,
            int lightCoords,
            HumanoidRenderState state,
            CallbackInfo callback) {
        // The mixin class is not a RenderLayer at compile time, so the cast goes through Object.
        // At runtime this is the HumanoidArmorLayer instance.
        @SuppressWarnings("unchecked")
        RenderLayer<HumanoidRenderState, HumanoidModel<HumanoidRenderState>> layer =
                (RenderLayer<HumanoidRenderState, HumanoidModel<HumanoidRenderState>>) (Object) this;
        if (layer.getParentModel() instanceof HumanoidModel<?> model
                && ArmorRenderer.renderPiece(model, poseStack, collector, stack, slot, lightCoords)) {
            // Cancels only when renderPiece returns true. Otherwise vanilla renders the piece as
            // usual.
            callback.cancel();
        }
    }
}
