// Stand-in for Jolt JNI's Shape (jolt-jni is served by no registry here; no native library): a collision shape.
package com.github.stephengold.joltjni;

public abstract class Shape extends JoltPhysicsObject {
    public MassProperties getMassProperties() {
        return new MassProperties();
    }
}
