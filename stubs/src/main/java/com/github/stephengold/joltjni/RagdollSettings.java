// Stand-in for Jolt JNI's RagdollSettings (jolt-jni is served by no registry here; no native library): ragdoll description, holds its parts.
package com.github.stephengold.joltjni;

public class RagdollSettings extends JoltPhysicsObject {
    private Part[] parts = new Part[0];

    public void setSkeleton(Skeleton skeleton) {
    }

    public void resizeParts(int numParts) {
        parts = new Part[numParts];
        for (int i = 0; i < numParts; i++) {
            parts[i] = new Part();
        }
    }

    public Part[] getParts() {
        return parts;
    }

    public void stabilize() {
    }

    public void calculateConstraintPriorities() {
    }

    public void calculateBodyIndexToConstraintIndex() {
    }

    public Ragdoll createRagdoll(int groupId, long userData, PhysicsSystem system) {
        return new Ragdoll();
    }
}
