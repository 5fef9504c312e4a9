// Stand-in for Minecraft's AbstractUniform (not served here): only what this mod calls.
package com.mojang.blaze3d.shaders;

/** A shader uniform: keeps the last values set (no GL to send them to). */
public class AbstractUniform {
    private float[] values = new float[0];
    private int[] ints = new int[0];

    public void set(float x) {
        values = new float[] {x};
    }

    public void set(float x, float y) {
        values = new float[] {x, y};
    }

    public void set(float x, float y, float z) {
        values = new float[] {x, y, z};
    }

    public void set(float x, float y, float z, float w) {
        values = new float[] {x, y, z, w};
    }

    public void set(int x) {
        ints = new int[] {x};
    }

    public void set(int x, int y) {
        ints = new int[] {x, y};
    }

    public float[] values() {
        return values.clone();
    }

    public int[] ints() {
        return ints.clone();
    }
}
