// Stand-in for Minecraft's Std140Builder (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;

/** Writes values into a buffer with std140 alignment. */
public final class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    /**
     * Rounds the absolute buffer position up to a multiple of bytes, so position 5 with bytes 4
     * moves to 8. Minecraft's builder instead aligns relative to the position the buffer had when
     * the builder was made.
     */
    private void align(int bytes) {
        int pos = buffer.position();
        int aligned = (pos + bytes - 1) / bytes * bytes;
        buffer.position(aligned);
    }

    public Std140Builder putFloat(float value) {
        align(4);
        buffer.putFloat(value);
        return this;
    }

    public Std140Builder putInt(int value) {
        align(4);
        buffer.putInt(value);
        return this;
    }

    public Std140Builder putVec2(float x, float y) {
        align(8);
        buffer.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Builder putVec3(float x, float y, float z) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16);
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public Std140Builder putVec4(Vector4fc v) {
        return putVec4(v.x(), v.y(), v.z(), v.w());
    }

    public Std140Builder putMat4f(Matrix4fc matrix) {
        align(16);
        int pos = buffer.position();
        matrix.get(pos, buffer);
        buffer.position(pos + 64);
        return this;
    }

    public ByteBuffer get() {
        return buffer.flip();
    }
}
