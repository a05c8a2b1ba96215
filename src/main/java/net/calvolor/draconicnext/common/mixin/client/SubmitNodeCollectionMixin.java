/*
 * Sends custom geometry and model submits whose render type DERenderTypes.isAfterTerrain accepts
 * to the collection's afterTerrain queue. Both hooks run at the head of their vanilla submit
 * methods and cancel them for those types. Every other render type is left to vanilla.
 */
package net.calvolor.draconicnext.common.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.calvolor.draconicnext.common.client.render.DERenderTypes;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes submits on {@link DERenderTypes#isAfterTerrain} render types into the
 * after-terrain collection instead of the default handling.
 */
@Mixin(SubmitNodeCollection.class)
public abstract class SubmitNodeCollectionMixin {

    /**
     * Custom geometry submits are queued with the current pose, the render type and the callback
     * that will emit the vertices later.
     */
    @Inject(method = "submitCustomGeometry", at = @At("HEAD"), cancellable = true)
    private void draconicnext$effectsAfterTerrain(final PoseStack poseStack,
                                                  final RenderType renderType,
                                                  final SubmitNodeCollector.CustomGeometryRenderer renderer,
                                                  final CallbackInfo ci) {
        // A render type that is not after-terrain returns here without cancelling, so vanilla
        // queues it as usual.
        if (!DERenderTypes.isAfterTerrain(renderType)) return;
        ((SubmitNodeCollection) (Object) this).afterTerrain.submit(new CustomFeatureRenderer.Submit(
                poseStack.last().copy(), renderType, renderer));
        // Cancelling keeps vanilla from also queuing the same geometry, which would draw it twice.
        ci.cancel();
    }

    /**
     * Model submits are rebuilt as ModelFeatureRenderer submits with the given light, overlay,
     * tint and sprite, and the model and its state go into the after-terrain queue in place of the
     * vanilla one.
     */
    @Inject(method = "submitModel", at = @At("HEAD"), cancellable = true)
    private void draconicnext$modelEffectsAfterTerrain(final Model model, final Object state,
                                                       final PoseStack poseStack,
                                                       final RenderType renderType,
                                                       final int lightCoords, final int overlayCoords,
                                                       final int tintedColor,
                                                       @Nullable final TextureAtlasSprite sprite,
                                                       final int outlineColor,
                                                       ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay,
                                                       final CallbackInfo ci) {
        // The pose is copied because the caller keeps pushing and popping the stack after this
        // returns, and the queued submit is drawn later.
        if (!DERenderTypes.isAfterTerrain(renderType)) return;
        ((SubmitNodeCollection) (Object) this).afterTerrain.submit(new ModelFeatureRenderer.Submit(
                renderType, poseStack.last().copy(), model, state, lightCoords, overlayCoords,
                tintedColor, sprite, null));
        // Cancelling here stops vanilla from queuing the model in its default collection as well.
        ci.cancel();
    }
}
