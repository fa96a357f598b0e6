// Stand-in for Jolt JNI's JobSystem (jolt-jni is served by no registry here; no native library): job system type.
package com.github.stephengold.joltjni;

public class JobSystem extends JoltPhysicsObject {
}
