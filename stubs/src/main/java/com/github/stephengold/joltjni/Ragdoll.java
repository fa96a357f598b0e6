// Stand-in for Jolt JNI's Ragdoll (jolt-jni is served by no registry here; no native library): a created ragdoll.
package com.github.stephengold.joltjni;

public class Ragdoll extends JoltPhysicsObject {
    public RagdollRef toRef() {
        return new RagdollRef();
    }
}
