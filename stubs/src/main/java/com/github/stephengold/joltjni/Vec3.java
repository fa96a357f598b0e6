// Stand-in for Jolt JNI's Vec3 (jolt-jni is served by no registry here): single-precision vector value holder.
package com.github.stephengold.joltjni;

public final class Vec3 {
    private float x;
    private float y;
    private float z;

    public Vec3() {
    }

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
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
}
