// Stand-in for Jolt JNI's Skeleton (jolt-jni is served by no registry here; no native library): joint hierarchy, no-ops.
package com.github.stephengold.joltjni;

public class Skeleton extends JoltPhysicsObject {
    public void addJoint(String name) {
    }

    public void addJoint(String name, int parentIndex) {
    }

    public void calculateParentJointIndices() {
    }
}
