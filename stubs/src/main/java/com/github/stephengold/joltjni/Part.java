// Stand-in for Jolt JNI's Part of RagdollSettings (jolt-jni is served by no registry here; no native library): body settings of one ragdoll part, no-ops.
package com.github.stephengold.joltjni;

import com.github.stephengold.joltjni.enumerate.EMotionQuality;
import com.github.stephengold.joltjni.enumerate.EOverrideMassProperties;

public class Part extends BodyCreationSettings {
    public void setRotation(Quat rotation) {
    }

    public void setRestitution(float restitution) {
    }

    public void setLinearDamping(float damping) {
    }

    public void setAngularDamping(float damping) {
    }

    public void setMaxAngularVelocity(float maxVelocity) {
    }

    public void setMaxLinearVelocity(float maxVelocity) {
    }

    public void setMotionQuality(EMotionQuality motionQuality) {
    }

    public void setNumPositionStepsOverride(int numSteps) {
    }

    public void setOverrideMassProperties(EOverrideMassProperties setting) {
    }

    public void setMassPropertiesOverride(MassProperties properties) {
    }

    public void setToParent(SwingTwistConstraintSettings settings) {
    }

    public void setCollisionGroup(CollisionGroup group) {
    }
}
