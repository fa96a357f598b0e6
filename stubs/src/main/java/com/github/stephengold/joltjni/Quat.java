// Stand-in for Jolt JNI's Quat (jolt-jni is served by no registry here): quaternion value holder.
package com.github.stephengold.joltjni;

public final class Quat {
    private float x;
    private float y;
    private float z;
    private float w;

    public Quat() {
    }

    public Quat(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public float getW() {
        return w;
    }
}
