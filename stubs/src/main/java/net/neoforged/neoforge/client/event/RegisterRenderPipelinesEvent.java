// Stand-in for NeoForge's RegisterRenderPipelinesEvent (not served here): posted on the mod bus; keeps the pipelines
// (nothing is compiled or drawn here).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.neoforged.bus.api.Event;

import java.util.ArrayList;
import java.util.List;

public class RegisterRenderPipelinesEvent extends Event {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
    }

    public List<RenderPipeline> pipelines() {
        return List.copyOf(pipelines);
    }
}
