// Stand-in for Jolt JNI's BodyInterface (jolt-jni is served by no registry here; no native library): body access, no-ops.
package com.github.stephengold.joltjni;

import com.github.stephengold.joltjni.enumerate.EActivation;

/**
 * Body calls do nothing here: positions stay unwritten, isActive is false and velocity is zero,
 * unlike Jolt.
 */
public class BodyInterface extends JoltPhysicsObject {
    public Body createBody(BodyCreationSettings settings) {
        return new Body();
    }

    public void addBody(Body body, EActivation activation) {
    }

    public void removeBody(int bodyId) {
    }

    public void destroyBody(int bodyId) {
    }

    public void getPosition(int bodyId, RVec3 storeLocation) {
    }

    public void getPositionAndRotation(int bodyId, RVec3 storeLocation, Quat storeOrientation) {
    }

    public boolean isActive(int bodyId) {
        return false;
    }

    public void activateBody(int bodyId) {
    }

    public Vec3 getLinearVelocity(int bodyId) {
        return new Vec3();
    }

    public void setLinearVelocity(int bodyId, float vx, float vy, float vz) {
    }
}
