// Stand-in for Jolt JNI's EActivation (jolt-jni is served by no registry here): whether an added body starts active.
package com.github.stephengold.joltjni.enumerate;

public enum EActivation {
    Activate,
    DontActivate
}
