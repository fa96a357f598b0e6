// Stand-in for Jolt JNI's TempAllocatorImpl (jolt-jni is served by no registry here; no native library): sized scratch allocator, no-op.
package com.github.stephengold.joltjni;

public class TempAllocatorImpl extends TempAllocator {
    public TempAllocatorImpl(int numBytes) {
    }
}
