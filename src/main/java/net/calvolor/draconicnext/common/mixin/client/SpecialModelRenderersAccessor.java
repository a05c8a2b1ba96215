package net.calvolor.draconicnext.common.mixin.client;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the static id mapper of the special model kinds, so the Fabric client can add the mod's
 * special item models to it.
 */
@Mixin(SpecialModelRenderers.class)
public interface SpecialModelRenderersAccessor {
    @Accessor("ID_MAPPER")
    static Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> draconicnext$idMapper() {
        throw new AssertionError("SpecialModelRenderersAccessor was not applied");
    }
}
