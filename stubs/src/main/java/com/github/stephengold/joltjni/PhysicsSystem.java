// Stand-in for Jolt JNI's PhysicsSystem (jolt-jni is served by no registry here; no native library): the physics system, no-ops.
package com.github.stephengold.joltjni;

public class PhysicsSystem extends JoltPhysicsObject {
    public void init(int maxBodies, int numBodyMutexes, int maxBodyPairs,
            int maxContactConstraints, BroadPhaseLayerInterfaceTable mapObj2Bp,
            ObjectVsBroadPhaseLayerFilter ovbFilter, ObjectLayerPairFilterTable ovoFilter) {
    }

    public void setGravity(float x, float y, float z) {
    }

    public PhysicsSettings getPhysicsSettings() {
        return new PhysicsSettings();
    }

    public void setPhysicsSettings(PhysicsSettings settings) {
    }

    public BodyInterface getBodyInterface() {
        return new BodyInterface();
    }

    public int update(float deltaTime, int collisionSteps, TempAllocator tempAllocator,
            JobSystem jobSystem) {
        return 0;
    }

    public void optimizeBroadPhase() {
    }
    /* members written from the mod's callers */
    public void update(float a0, float a1) {}
    /* end of members written from callers */
}
