// Stand-in for Jolt JNI's CollisionGroup (jolt-jni is served by no registry here; no native library): filter, group and subgroup of a body.
package com.github.stephengold.joltjni;

public class CollisionGroup extends JoltPhysicsObject {
    public CollisionGroup(GroupFilterTable filter, int groupId, int subGroupId) {
    }
}
