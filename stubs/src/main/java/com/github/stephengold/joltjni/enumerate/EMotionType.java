// Stand-in for Jolt JNI's EMotionType (jolt-jni is served by no registry here): how a body moves.
package com.github.stephengold.joltjni.enumerate;

public enum EMotionType {
    Static,
    Dynamic
}
