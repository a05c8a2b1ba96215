/*
 * Applies reactor collapse changes to the sky render state after vanilla has extracted it for the
 * frame.
 */
package net.calvolor.draconicnext.common.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.calvolor.draconicnext.common.reactor.client.ReactorCollapseSky;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the reactor collapse changes to the extracted sky render state.
 */
@Mixin(SkyRenderer.class)
public abstract class ReactorSkyMixin {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void draconicnext$reactorCollapse(final ClientLevel level, final float partialTicks,
                                              final Camera camera, final SkyRenderState state,
                                              final CallbackInfo ci) {
        // TAIL ensures vanilla has filled every field of the state first, so changes made here are
        // not overwritten before the sky is drawn.
        ReactorCollapseSky.sky(state, partialTicks);
    }

}
