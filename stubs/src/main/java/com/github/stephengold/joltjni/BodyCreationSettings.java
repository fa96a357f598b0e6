// Stand-in for Jolt JNI's BodyCreationSettings (jolt-jni is served by no registry here; no native library): chained setters, no-ops.
package com.github.stephengold.joltjni;

import com.github.stephengold.joltjni.enumerate.EMotionType;

public class BodyCreationSettings extends JoltPhysicsObject {
    public BodyCreationSettings setShape(ShapeRefC shape) {
        return this;
    }

    public BodyCreationSettings setPosition(float x, float y, float z) {
        return this;
    }

    public BodyCreationSettings setMotionType(EMotionType motionType) {
        return this;
    }

    public BodyCreationSettings setObjectLayer(int objLayer) {
        return this;
    }

    public BodyCreationSettings setFriction(float friction) {
        return this;
    }
}
