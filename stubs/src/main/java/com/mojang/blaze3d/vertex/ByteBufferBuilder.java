// Stand-in for Minecraft's ByteBufferBuilder (not served here): only what this mod calls.
package com.mojang.blaze3d.vertex;

/** Holds no memory: vertex data is not kept here. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public void close() {
    }
}
