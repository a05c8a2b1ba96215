// Stand-in for Minecraft's FrameGraphBuilder (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.List;

/** Collects passes; {@link #execute()} runs them in the order they were added. */
public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public FramePass addPass(String name) {
        FramePass pass = new FramePass(name);
        passes.add(pass);
        return pass;
    }

    public List<FramePass> passes() {
        return List.copyOf(passes);
    }

    public void execute() {
        for (FramePass pass : passes) {
            pass.run();
        }
    }
}
