// Stand-in for Minecraft's ResourceHandle (not served here): only what Draconic Next calls.
package com.mojang.blaze3d.resource;

/** Hands out a resource of a frame graph. */
public interface ResourceHandle<T> {
    T get();

    static <T> ResourceHandle<T> of(T value) {
        return () -> value;
    }
}
