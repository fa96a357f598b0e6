// Stand-in for Jolt JNI's JoltPhysicsObject (jolt-jni is served by no registry here; no native library): base of the native-object classes.
package com.github.stephengold.joltjni;

public abstract class JoltPhysicsObject implements AutoCloseable {
    public static void startCleaner() {
    }

    @Override
    public void close() {
    }
}
