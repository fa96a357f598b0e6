// Stand-in for Jolt JNI's Body (jolt-jni is served by no registry here; no native library): a rigid body.
package com.github.stephengold.joltjni;

public class Body extends JoltPhysicsObject {
    public int getId() {
        return 0;
    }
}
