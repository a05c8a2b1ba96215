/*
 * Intercepts mouse-wheel scrolling at the head of the scroll handler and offers the vertical
 * offset to TransportClient.scroll. When that call returns true, the callback is cancelled, so the
 * rest of onScroll does not run for that scroll.
 */
package net.calvolor.draconicnext.common.mixin.transport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.calvolor.draconicnext.common.transport.client.TransportClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class DislocatorScrollMixin {
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void de$scrollDislocator(long window, double xOffset, double yOffset, CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        // Scrolls from other windows and scrolls made while an overlay is shown are passed through
        // untouched. Because of short-circuit evaluation, TransportClient.scroll runs only when
        // both of those checks pass.
        if (window == minecraft.getWindow().handle() && minecraft.gui.overlay() == null && TransportClient.scroll(
                yOffset)) {
            callback.cancel();
        }
    }
}
