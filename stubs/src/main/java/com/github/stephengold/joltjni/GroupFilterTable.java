// Stand-in for Jolt JNI's GroupFilterTable (jolt-jni is served by no registry here; no native library): subgroup collision table, no-ops.
package com.github.stephengold.joltjni;

public class GroupFilterTable extends JoltPhysicsObject {
    public GroupFilterTable(int numSubGroups) {
    }

    public void disableCollision(int subGroup1, int subGroup2) {
    }
}
