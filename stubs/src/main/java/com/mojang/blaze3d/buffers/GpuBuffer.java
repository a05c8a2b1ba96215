// Stand-in for Minecraft's GpuBuffer (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** A buffer kept in plain memory; mapping hands out a view of it. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_UNIFORM = 128;

    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(int usage, int size) {
        this.usage = usage;
        this.data = ByteBuffer.allocateDirect(size);
    }

    public int usage() {
        return usage;
    }

    public int size() {
        return data.capacity();
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0, size());
    }

    public GpuBufferSlice slice(int offset, int length) {
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        return slice().map(read, write);
    }

    ByteBuffer data() {
        return data;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
