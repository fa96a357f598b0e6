// Stand-in for Jolt JNI's EMotionQuality (jolt-jni is served by no registry here): collision detection mode of a moving body.
package com.github.stephengold.joltjni.enumerate;

public enum EMotionQuality {
    LinearCast
}
