// Stand-in for Minecraft's RenderSetup (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** What a render type is made of: pipeline, textures and state flags. */
public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, TextureTransform textureTransform,
                          OutputTarget outputTarget, boolean useLightmap, boolean useOverlay, boolean sortOnUpload,
                          boolean affectsCrumbling) {
    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private TextureTransform textureTransform = TextureTransform.DEFAULT_TEXTURING;
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean sortOnUpload;
        private boolean affectsCrumbling;

        RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            useOverlay = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            sortOnUpload = true;
            return this;
        }

        public RenderSetupBuilder affectsCrumbling() {
            affectsCrumbling = true;
            return this;
        }

        public RenderSetupBuilder setTextureTransform(TextureTransform transform) {
            textureTransform = transform;
            return this;
        }

        public RenderSetupBuilder setOutputTarget(OutputTarget target) {
            outputTarget = target;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), textureTransform, outputTarget, useLightmap,
                    useOverlay, sortOnUpload, affectsCrumbling);
        }
    }
}
