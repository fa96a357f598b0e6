// Stand-in for Jolt JNI's EOverrideMassProperties (jolt-jni is served by no registry here): how a body's mass properties are given.
package com.github.stephengold.joltjni.enumerate;

public enum EOverrideMassProperties {
    MassAndInertiaProvided
}
