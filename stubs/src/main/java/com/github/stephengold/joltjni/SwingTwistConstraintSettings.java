// Stand-in for Jolt JNI's SwingTwistConstraintSettings (jolt-jni is served by no registry here; no native library): joint settings, no-ops.
package com.github.stephengold.joltjni;

public class SwingTwistConstraintSettings extends JoltPhysicsObject {
    public void setPosition1(RVec3 location) {
    }

    public void setPosition2(RVec3 location) {
    }

    public void setTwistAxis1(Vec3 axis) {
    }

    public void setTwistAxis2(Vec3 axis) {
    }

    public void setPlaneAxis1(Vec3 axis) {
    }

    public void setPlaneAxis2(Vec3 axis) {
    }

    public void setTwistMinAngle(float angle) {
    }

    public void setTwistMaxAngle(float angle) {
    }

    public void setNormalHalfConeAngle(float angle) {
    }

    public void setPlaneHalfConeAngle(float angle) {
    }

    public void setMaxFrictionTorque(float torque) {
    }
}
