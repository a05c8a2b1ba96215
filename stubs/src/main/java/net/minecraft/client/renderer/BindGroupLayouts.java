// Stand-in for Minecraft's BindGroupLayouts (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.shaders.UniformType;

/** The shared bind group layouts of the vanilla shaders. */
public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = BindGroupLayout.builder()
            .withUniform("Globals", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout MATRICES_PROJECTION = BindGroupLayout.builder()
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout FOG = BindGroupLayout.builder()
            .withUniform("Fog", UniformType.UNIFORM_BUFFER).build();
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.builder().withSampler("Sampler0").build();
    public static final BindGroupLayout SAMPLER2 = BindGroupLayout.builder().withSampler("Sampler2").build();
    public static final BindGroupLayout SAMPLER0_SAMPLER1 = BindGroupLayout.builder()
            .withSampler("Sampler0").withSampler("Sampler1").build();
    public static final BindGroupLayout SAMPLER0_SAMPLER2 = BindGroupLayout.builder()
            .withSampler("Sampler0").withSampler("Sampler2").build();

    private BindGroupLayouts() {
    }
}
