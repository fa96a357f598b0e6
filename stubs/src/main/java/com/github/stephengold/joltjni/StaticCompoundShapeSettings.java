// Stand-in for Jolt JNI's StaticCompoundShapeSettings (jolt-jni is served by no registry here; no native library): compound shape builder, no-ops.
package com.github.stephengold.joltjni;

public class StaticCompoundShapeSettings extends JoltPhysicsObject {
    public void addShape(float x, float y, float z, Shape subShape) {
    }

    public ShapeResult create() {
        return new ShapeResult();
    }
}
