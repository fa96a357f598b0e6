// Stand-in for Jolt JNI's PhysicsSettings (jolt-jni is served by no registry here; no native library): simulation settings, no-ops.
package com.github.stephengold.joltjni;

public class PhysicsSettings extends JoltPhysicsObject {
    public void setNumVelocitySteps(int numSteps) {
    }

    public void setNumPositionSteps(int numSteps) {
    }

    public void setTimeBeforeSleep(float seconds) {
    }

    public void setPointVelocitySleepThreshold(float speed) {
    }

    public void setSpeculativeContactDistance(float distance) {
    }

    public void setPenetrationSlop(float slop) {
    }
}
