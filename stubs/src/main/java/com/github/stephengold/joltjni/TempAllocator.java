// Stand-in for Jolt JNI's TempAllocator (jolt-jni is served by no registry here; no native library): scratch allocator type.
package com.github.stephengold.joltjni;

public class TempAllocator extends JoltPhysicsObject {
}
