// Stand-in for Minecraft's GpuBufferSlice (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
    public MappedView map(boolean read, boolean write) {
        ByteBuffer view = buffer.data().duplicate();
        view.position(offset).limit(offset + length);
        return new MappedView(view.slice().order(java.nio.ByteOrder.nativeOrder()));
    }

    /** A mapped range of a buffer; closing it unmaps. */
    public static final class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) {
            this.data = data;
        }

        public ByteBuffer data() {
            return data;
        }

        @Override
        public void close() {
        }
    }
}
