// Stand-in for Jolt JNI's ShapeRefC (jolt-jni is served by no registry here; no native library): counted reference to a shape.
package com.github.stephengold.joltjni;

public class ShapeRefC extends JoltPhysicsObject {
    private final Shape shape;

    ShapeRefC(Shape shape) {
        this.shape = shape;
    }

    public Shape getPtr() {
        return shape;
    }
}
