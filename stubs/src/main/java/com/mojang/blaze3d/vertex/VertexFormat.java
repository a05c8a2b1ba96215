// Stand-in for Minecraft's VertexFormat (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Named vertex attributes in order. */
public final class VertexFormat {
    private final Map<String, GpuFormat> attributes;

    private VertexFormat(Map<String, GpuFormat> attributes) {
        this.attributes = attributes;
    }

    public static Builder builder(int binding) {
        return new Builder();
    }

    public List<String> getElementAttributeNames() {
        return List.copyOf(attributes.keySet());
    }

    public Map<String, GpuFormat> attributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "VertexFormat" + attributes.keySet();
    }

    public static final class Builder {
        private final Map<String, GpuFormat> attributes = new LinkedHashMap<>();

        public Builder addAttribute(String name, GpuFormat format) {
            attributes.put(name, format);
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(java.util.Collections.unmodifiableMap(new LinkedHashMap<>(attributes)));
        }
    }
}
