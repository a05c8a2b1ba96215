// Stand-in for Minecraft's FramePass (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;

public class FramePass {
    private final String name;
    private Runnable task = () -> { };

    FramePass(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
        return handle;
    }

    /**
     * Records nothing. Minecraft's frame pass records the read so its graph can order and cull
     * passes.
     */
    public void reads(ResourceHandle<?> handle) {
    }

    public ResourceHandle<RenderTarget> createsInternal(String name, RenderTargetDescriptor descriptor) {
        return ResourceHandle.of(descriptor.allocate());
    }

    public void executes(Runnable task) {
        this.task = task;
    }

    void run() {
        task.run();
    }
}
