// Stand-in for Minecraft's RenderPipeline (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** A description of a shader pipeline; nothing is compiled. */
public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology primitiveTopology;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;
    private final boolean cull;
    private final Map<String, Object> shaderDefines;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.vertexBindings = Map.copyOf(b.vertexBindings);
        this.primitiveTopology = b.primitiveTopology;
        this.colorTargetState = b.colorTargetState;
        this.depthStencilState = b.depthStencilState;
        this.cull = b.cull;
        this.shaderDefines = Map.copyOf(b.shaderDefines);
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            snippet.applyTo(builder);
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    public Map<Integer, VertexFormat> getVertexBindings() {
        return vertexBindings;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public boolean isCull() {
        return cull;
    }

    public Map<String, Object> getShaderDefines() {
        return shaderDefines;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** Settings shared by several pipelines, applied first by {@link #builder(Snippet...)}. */
    public record Snippet(Builder settings) {
        void applyTo(Builder builder) {
            builder.copyFrom(settings);
        }
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private ColorTargetState colorTargetState;
        private DepthStencilState depthStencilState;
        private boolean cull = true;
        private final Map<String, Object> shaderDefines = new LinkedHashMap<>();

        void copyFrom(Builder other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            bindGroupLayouts.addAll(other.bindGroupLayouts);
            vertexBindings.putAll(other.vertexBindings);
            // Topology and culling are copied every time, so a snippet resets them to its own
            // values (triangles and culling on by default) even if they were never set on it. In
            // Minecraft, a snippet keeps only the settings that were set and applies just those.
            primitiveTopology = other.primitiveTopology;
            if (other.colorTargetState != null) colorTargetState = other.colorTargetState;
            if (other.depthStencilState != null) depthStencilState = other.depthStencilState;
            cull = other.cull;
            shaderDefines.putAll(other.shaderDefines);
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withLocation(String location) {
            return withLocation(Identifier.withDefaultNamespace(location));
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withShaderDefine(String flag) {
            shaderDefines.put(flag, Boolean.TRUE);
            return this;
        }

        public Builder withShaderDefine(String name, int value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.copyFrom(this);
            return new Snippet(copy);
        }

        /**
         * No field is checked here, so a pipeline can be built with a null location or shader.
         * Minecraft's build instead throws IllegalStateException when the location or a shader was
         * never set.
         */
        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
