// Stand-in for Minecraft's RenderSystem (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.systems;

/** Owns the (do-nothing) device. */
public final class RenderSystem {
    private static GpuDevice device = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return device;
    }

    public static void setDevice(GpuDevice newDevice) {
        device = newDevice;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static boolean isOnRenderThread() {
        return true;
    }
}
