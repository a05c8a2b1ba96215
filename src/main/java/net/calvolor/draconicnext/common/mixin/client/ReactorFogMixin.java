/*
 * Applies the reactor collapse fog to the fog data that vanilla has set up for the frame.
 */
package net.calvolor.draconicnext.common.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.calvolor.draconicnext.common.reactor.client.ReactorCollapseSky;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the reactor collapse fog changes. Runs at {@code RETURN} so it works on the fog data
 * vanilla has already set up.
 */
@Mixin(FogRenderer.class)
public abstract class ReactorFogMixin {

    @Inject(method = "setupFog", at = @At("RETURN"))
    private void draconicnext$reactorCollapse(final Camera camera, final int renderDistanceInChunks,
                                              final DeltaTracker deltaTracker,
                                              final float darkenWorldAmount, final ClientLevel level,
                                              final CallbackInfoReturnable<FogData> cir) {
        // The returned FogData is passed on, and no new value is set, so any change must be made
        // to that object in place. The partial tick lets the effect interpolate between game ticks
        // and follow the frame rate.
        ReactorCollapseSky.fog(cir.getReturnValue(), deltaTracker.getGameTimeDeltaPartialTick(false));
    }

}
