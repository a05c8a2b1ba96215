/*
 * Gives read access to the GUI render state held privately by GuiGraphicsExtractor.
 */
package net.calvolor.draconicnext.common.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccessor {

    /**
     * The state object itself is returned, so callers work on it directly.
     */
    @Accessor("guiRenderState")
    GuiRenderState draconicnext$guiRenderState();

}
