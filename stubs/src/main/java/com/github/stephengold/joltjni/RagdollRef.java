// Stand-in for Jolt JNI's RagdollRef (jolt-jni is served by no registry here; no native library): counted reference to a ragdoll, no-ops.
package com.github.stephengold.joltjni;

import com.github.stephengold.joltjni.enumerate.EActivation;

public class RagdollRef extends JoltPhysicsObject {
    public void addToPhysicsSystem(EActivation activation) {
    }

    public void removeFromPhysicsSystem() {
    }

    public int[] getBodyIds() {
        return new int[0];
    }
}
