// Stand-in for Jolt JNI's BoxShape (jolt-jni is served by no registry here; no native library): a box collision shape.
package com.github.stephengold.joltjni;

public class BoxShape extends Shape {
    public BoxShape(Vec3 halfExtents, float convexRadius) {
    }

    public ShapeRefC toRefC() {
        return new ShapeRefC(this);
    }
}
