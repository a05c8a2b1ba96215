/*
 * Registers the reactor collapse render pass in the level frame graph each frame, just ahead of
 * the always-on-top pass.
 */
package net.calvolor.draconicnext.common.mixin.client;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.calvolor.draconicnext.common.reactor.client.ReactorCollapsePass;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the reactor collapse pass to the frame graph, using the level targets, right before the
 * always-on-top pass.
 */
@Mixin(LevelRenderer.class)
public abstract class ReactorCollapsePassMixin {

    /**
     * The renderer's level target bundle is handed on, so the collapse pass reads and writes the
     * same targets as the vanilla level passes.
     */
    @Shadow @Final private LevelTargetBundle targets;

    /**
     * Because the injection is at HEAD, the collapse pass is added to the graph builder before
     * vanilla adds the always-on-top pass in the same frame.
     */
    @Inject(method = "addAlwaysOnTopPass", at = @At("HEAD"))
    private void draconicnext$reactorCollapse(final FrameGraphBuilder frame,
                                              final FeatureRenderDispatcher.PreparedFrame featureFrame,
                                              final GpuBufferSlice fog, final CallbackInfo ci) {
        ReactorCollapsePass.addToFrame(frame, this.targets);
    }

}
