/*
 * Adds the guardian death shake to the camera after vanilla has set its view angles from the
 * entity each frame.
 */
package net.calvolor.draconicnext.common.mixin.client;

import net.minecraft.client.Camera;
import net.calvolor.draconicnext.common.guardian.client.GuardianDeathEffects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Layers the guardian death camera shake over the vanilla camera after every view-angle
 * update.
 */
@Mixin(Camera.class)
public abstract class GuardianCameraShakeMixin {

    @Shadow private float xRot;
    @Shadow private float yRot;

    @Shadow protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "alignWithEntity(F)V", at = @At("TAIL"))
    private void draconicnext$guardianShake(final float partialTicks, final CallbackInfo ci) {
        // The array is read as a yaw offset at index 0 and a pitch offset at index 1, and null
        // means no shake this frame.
        final float[] shake = GuardianDeathEffects.cameraShake(partialTicks);
        if (shake == null) return;
        // The offsets are added to the angles vanilla just computed, so each frame starts from a
        // fresh base and the shake never builds up over time.
        this.setRotation(this.yRot + shake[0], this.xRot + shake[1]);
    }

}
