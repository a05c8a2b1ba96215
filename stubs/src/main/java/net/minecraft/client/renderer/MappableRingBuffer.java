// Stand-in for Minecraft's MappableRingBuffer (not served here): only what Draconic Next calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.function.Supplier;

/** A few buffers used in turn, one per frame. */
public class MappableRingBuffer implements AutoCloseable {
    private static final int BUFFER_COUNT = 3;
    private final GpuBuffer[] buffers = new GpuBuffer[BUFFER_COUNT];
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        for (int i = 0; i < BUFFER_COUNT; i++) {
            buffers[i] = new GpuBuffer(usage, size);
        }
    }

    public int size() {
        return buffers[0].size();
    }

    public GpuBuffer currentBuffer() {
        return buffers[current];
    }

    public void rotate() {
        current = (current + 1) % BUFFER_COUNT;
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : buffers) {
            buffer.close();
        }
    }
}
