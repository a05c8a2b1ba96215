// Stand-in for Minecraft's GpuDevice (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.function.Supplier;

/** A device that draws nothing. */
public class GpuDevice {
    /**
     * Fixed values; Minecraft reports the graphics driver's.
     */
    private final DeviceInfo info = new DeviceInfo("stand-in", "stand-in", true);

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(usage, (int) size);
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    public record DeviceInfo(String vendor, String renderer, boolean isZZeroToOne) {
    }
}
