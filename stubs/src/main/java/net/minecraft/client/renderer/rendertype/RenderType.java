// Stand-in for Minecraft's RenderType (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** A named way of drawing (pipeline plus setup). Identity is the object. */
public final class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    private static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    static RenderType createFor(String name, RenderSetup setup) {
        return create(name, setup);
    }

    public String name() {
        return name;
    }

    public RenderSetup setup() {
        return setup;
    }

    public RenderPipeline pipeline() {
        return setup.pipeline();
    }

    public boolean sortOnUpload() {
        return setup.sortOnUpload();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
