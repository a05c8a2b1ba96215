// Stand-in for Minecraft's LevelRenderer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

/** Builds the level frame graph; draws nothing. */
public class LevelRenderer {
    private final LevelTargetBundle targets = new LevelTargetBundle();

    private void addAlwaysOnTopPass(FrameGraphBuilder frame, FeatureRenderDispatcher.PreparedFrame featureFrame,
                                    GpuBufferSlice fog) {
    }

    /** Adds the passes of one level frame (here only the always-on-top pass) and runs them. */
    public void renderLevel(FrameGraphBuilder frame) {
        addAlwaysOnTopPass(frame, new FeatureRenderDispatcher.PreparedFrame(), null);
        frame.execute();
    }

    public LevelTargetBundle targets() {
        return targets;
    }
}
