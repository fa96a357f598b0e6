// Stand-in for Jolt JNI's MassProperties (jolt-jni is served by no registry here; no native library): mass and inertia, no-ops.
package com.github.stephengold.joltjni;

public class MassProperties extends JoltPhysicsObject {
    public void scaleToMass(float mass) {
    }
}
