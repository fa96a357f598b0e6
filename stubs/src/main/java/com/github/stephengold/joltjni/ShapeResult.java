// Stand-in for Jolt JNI's ShapeResult (jolt-jni is served by no registry here; no native library): outcome of creating a shape.
package com.github.stephengold.joltjni;

public class ShapeResult extends JoltPhysicsObject {
    public boolean hasError() {
        return false;
    }

    public String getError() {
        return null;
    }

    public ShapeRefC get() {
        return null;
    }
}
