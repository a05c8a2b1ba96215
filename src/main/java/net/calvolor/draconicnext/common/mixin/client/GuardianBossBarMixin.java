/*
 * Intercepts two steps of the vanilla boss health overlay, drawing each bar and drawing its name
 * text, and routes both through GuardianBossBar.
 */
package net.calvolor.draconicnext.common.mixin.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.calvolor.draconicnext.common.guardian.client.GuardianBossBar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The guardian's own boss bar and name plate take the vanilla bar's place; other bosses keep the vanilla look.
 */
@Mixin(BossHealthOverlay.class)
public abstract class GuardianBossBarMixin {

    /**
     * The HEAD injection is cancellable, so a true return from GuardianBossBar.extractBar skips
     * vanilla's bar drawing entirely, while a false return lets vanilla draw as usual.
     */
    @Inject(method = "extractBar", at = @At("HEAD"), cancellable = true)
    private void draconicnext$guardianBar(final GuiGraphicsExtractor graphics, final int x, final int y,
                                          final BossEvent event, final CallbackInfo ci) {
        if (GuardianBossBar.extractBar(graphics, x, y, event)) ci.cancel();
    }

    /**
     * The redirect replaces each matching text call inside extractRenderState, so the vanilla text
     * appears only if extractName draws it.
     */
    @Redirect(method = "extractRenderState", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)V"))
    private void draconicnext$guardianName(final GuiGraphicsExtractor graphics, final Font font, final Component name,
                                           final int x, final int y, final int colour) {
        // Gets the same font, name, position and colour that vanilla would have passed.
        GuardianBossBar.extractName(graphics, font, name, x, y, colour);
    }

}
