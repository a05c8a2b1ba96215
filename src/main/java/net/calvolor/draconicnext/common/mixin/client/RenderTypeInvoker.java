/*
 * Gives this code access to RenderType's static create factory.
 */
package net.calvolor.draconicnext.common.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the static {@code RenderType.create} factory taking a {@link RenderSetup}.
 */
@Mixin(RenderType.class)
public interface RenderTypeInvoker {
    @Invoker("create")
    static RenderType draconicnext$create(final String name, final RenderSetup state) {
        // The Invoker annotation replaces this body with a call to RenderType.create, so the throw
        // runs only if the mixin was never applied.
        throw new AssertionError("RenderTypeInvoker was not applied");
    }
}
